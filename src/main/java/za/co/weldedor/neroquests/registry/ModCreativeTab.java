/*
 * Registers one creative-mode tab under the "neroquests" namespace, using the quest book as its
 * icon and filling it from ModItems.creativeContents(). Registration happens in the static
 * initialisers, so calling init() early is what triggers it.
 */
package za.co.weldedor.neroquests.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModCreativeTab {

    public static final RegistrationProvider<CreativeModeTab> TABS =
            RegistrationProvider.get(Registries.CREATIVE_MODE_TAB, "neroquests");

    /**
     * The icon and display contents are lambdas, so ModItems entries are read only when the tab
     * asks for them, not when this class loads.
     */
    public static final RegistrationProvider.RegistryEntry<CreativeModeTab> NEROQUESTS = TABS.register("neroquests", id ->
            CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.neroquests"))
                    .icon(() -> new ItemStack(ModItems.QUEST_BOOK.get()))
                    .displayItems((parameters, output) -> ModItems.creativeContents().forEach(output::accept))
                    .build());

    private ModCreativeTab() {
    }

    public static void init() {
        // Loads the class so the registry entry is available during bootstrap.
    }
}
