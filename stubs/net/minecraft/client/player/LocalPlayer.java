// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player on this client.
package net.minecraft.client.player;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The client's own player: a name, a UUID, and a view of what the server-side player holds. */
public class LocalPlayer {
    private final String name;
    private final UUID uuid;
    private final Supplier<ItemStack> mainHand;

    /** Stand-in only: {@code mainHand} reads the server player's selected stack each time it is asked. */
    public LocalPlayer(String name, UUID uuid, Supplier<ItemStack> mainHand) {
        this.name = name;
        this.uuid = uuid;
        this.mainHand = mainHand;
    }

    public Component getName() {
        return Component.literal(this.name);
    }

    public UUID getUUID() {
        return this.uuid;
    }

    /** The held stack; {@link ItemStack#EMPTY} for an empty hand. */
    public ItemStack getMainHandItem() {
        ItemStack stack = this.mainHand.get();
        return stack == null ? ItemStack.EMPTY : stack;
    }
}
