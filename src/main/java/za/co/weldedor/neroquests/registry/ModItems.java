package za.co.weldedor.neroquests.registry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** The mod's items: the Quest Book. */
public final class ModItems {

    public static final RegistrationProvider<Item> ITEMS = RegistrationProvider.get(Registries.ITEM, "neroquests");

    public static final RegistrationProvider.RegistryEntry<Item> QUEST_BOOK = ITEMS.register("quest_book", id ->
            new Item(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));

    private ModItems() {
    }

    /** What the creative tab shows. */
    public static List<ItemStack> creativeContents() {
        return List.of(new ItemStack(QUEST_BOOK.get()));
    }

    public static void init() {
        // Loads the class so the registry entries are made during bootstrap.
    }
}
