// Stand-in for Minecraft's net.minecraft.util.Prediction: whether an action the server takes is also predicted by the client.
package net.minecraft.util;

/** How an action is shown to the client. */
public enum Prediction {
    /** Done by the server alone; the client learns of it afterwards. */
    SERVER_ONLY
}
