// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: how far the game is between two ticks.
package net.minecraft.client;

/** Time since the last frame and tick; the mod's HUD layers take it and read none of it. */
public interface DeltaTracker {
    /** Stand-in only: what the host hands to HUD layers. */
    DeltaTracker ZERO = new DeltaTracker() { };
}
