// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab with a title, an icon and generated contents.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative tab. Its contents are produced by its display-items generator each time they are asked for. */
public final class CreativeModeTab {
    private final Row row;
    private final int column;
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Builder builder) {
        this.row = builder.row;
        this.column = builder.column;
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder(Row row, int column) {
        return new Builder(row, column);
    }

    public Row row() {
        return this.row;
    }

    public int column() {
        return this.column;
    }

    public Component getDisplayName() {
        return this.displayName;
    }

    /** The tab's stacks, made by running its generator now (operator-only items included). */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> out = new ArrayList<>();
        this.displayItemsGenerator.accept(new ItemDisplayParameters(true), new Output() {
            @Override
            public void accept(ItemStack stack) {
                if (!stack.isEmpty()) {
                    out.add(stack.copy());
                }
            }
        });
        return out;
    }

    /** Which half of the tab bar. */
    public enum Row {
        TOP, BOTTOM
    }

    /** What the generator may depend on: whether operator-only items are shown. */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    /** Receives the tab's stacks in order. */
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    /** Fills a tab. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Collects a tab's title, icon and generator. */
    public static final class Builder {
        private final Row row;
        private final int column;
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        private Builder(Row row, int column) {
            this.row = row;
            this.column = column;
        }

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
