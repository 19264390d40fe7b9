/*
 * Checks how OwedDelivery stores and reapplies an item's data. A component patch that names a
 * sword is applied to a fresh stack, and encoding that stack gives back an equal patch. A stored
 * entry holding an old-style item tag with a DataVersion is upgraded and applied. The same entry
 * without a DataVersion is refused.
 */
package za.co.weldedor.neroquests.quest.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyItemTest {

    @Test
    void keptItemDataSurvivesAndOldItemTagsAreUpgraded(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir);
        ItemStack named = new ItemStack(Items.IRON_SWORD);
        CompoundTag patch = new CompoundTag();
        patch.put("minecraft:custom_name", StringTag.valueOf("Edge"));
        ItemStack template = new ItemStack(Items.IRON_SWORD);
        assertTrue(OwedDelivery.applyPatch(server, template, patch));
        assertEquals("Edge", template.getHoverName().getString());
        // Encoding the patched template must give back exactly the tag that was applied, so a kept
        // item reads back the same.
        assertEquals(OwedDelivery.encodePatch(server, template), patch, "the patch round-trips");

        // An entry kept before item components existed: its old tag goes through the data fixer.
        CompoundTag display = new CompoundTag();
        display.putString("Name", "Old Edge");
        CompoundTag old = new CompoundTag();
        old.put("display", display);
        CompoundTag stored = new CompoundTag();
        stored.put("legacy_item_tag", old);
        stored.putInt("DataVersion", 3700);
        // The legacy tag is upgraded from the DataVersion stored beside it, so the old display
        // Name becomes the stack's hover name.
        assertTrue(OwedDelivery.applyPatch(server, named, stored));
        assertEquals("Old Edge", named.getHoverName().getString());
        CompoundTag unversioned = new CompoundTag();
        unversioned.put("legacy_item_tag", old);
        assertFalse(OwedDelivery.applyPatch(server, new ItemStack(Items.IRON_SWORD), unversioned),
                "without a data version the old data cannot be read, and the item stays kept");
    }
}
