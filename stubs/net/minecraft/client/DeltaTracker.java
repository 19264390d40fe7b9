// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: how far the game is between two ticks.
package net.minecraft.client;

/** Time since the last frame and tick, in ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0.0F, 0.0F);

    /** Game ticks since the last frame. */
    float getGameTimeDeltaTicks();

    /** Fraction of the current game tick gone; {@code runsNormally} false means the game is paused. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Stand-in only: fixed values, which the host hands to HUD layers. */
    record Fixed(float deltaTicks, float partialTick) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaTicks() {
            return this.deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return runsNormally ? this.partialTick : 1.0F;
        }
    }
}
