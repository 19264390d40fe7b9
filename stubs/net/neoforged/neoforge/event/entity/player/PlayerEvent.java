// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: events about a player.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Something happened to {@link #getEntity()}; listen for the nested events. */
public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return this.player;
    }

    /** The player joined the server. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** The player respawned. */
    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /** The player took {@link #getCrafting()} out of a crafting result. */
    public static class ItemCraftedEvent extends PlayerEvent {
        /**
         * NeoForge's also gives the crafting inventory; this stub keeps only the result.
         */
        private final ItemStack crafting;

        public ItemCraftedEvent(Player player, ItemStack crafting) {
            super(player);
            this.crafting = crafting;
        }

        public ItemStack getCrafting() {
            return this.crafting;
        }
    }
}
