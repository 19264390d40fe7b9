// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 41 item slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Slots 0-35 are the main inventory (0-8 the hotbar), 36-39 the armour and 40 the offhand. Slots
 * hold live stacks: shrinking a stack got from {@link #getItem} changes the inventory.
 */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int CONTAINER_SIZE = 41;

    public final Player player;
    private final ItemStack[] items = new ItemStack[CONTAINER_SIZE];
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    /** The stack in {@code slot}; empty for a slot out of range. */
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < CONTAINER_SIZE ? this.items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        this.items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    /**
     * Puts as much of {@code stack} as fits: first onto stacks of the same item and components
     * (main slots, then the offhand), then into empty main slots. {@code stack} is shrunk by what
     * was taken.
     *
     * @return whether anything was taken
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            mergeInto(slot, stack);
        }
        mergeInto(SLOT_OFFHAND, stack);
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (this.items[slot].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                this.items[slot] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        boolean took = stack.getCount() < before;
        if (took) {
            setChanged();
        }
        return took;
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack held = this.items[slot];
        if (!stack.isEmpty() && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
            int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            if (moved > 0) {
                held.grow(moved);
                stack.shrink(moved);
            }
        }
    }

    /** How many of {@code item} the inventory holds in all slots. */
    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : this.items) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Empties every slot. */
    public void clearContent() {
        Arrays.fill(this.items, ItemStack.EMPTY);
        setChanged();
    }

    /** Notes a change (the game then syncs the inventory). */
    public void setChanged() {
        this.timesChanged++;
    }

    public int getTimesChanged() {
        return this.timesChanged;
    }

    /** The selected hotbar slot, 0-8. */
    public int getSelectedSlot() {
        return this.selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Invalid hotbar slot: " + slot);
        }
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return this.items[this.selected];
    }
}
