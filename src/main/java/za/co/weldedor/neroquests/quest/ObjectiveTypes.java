/*
 * Serves as the lookup behind ObjectiveSpec.CODEC, which reads an objective's "type" id and asks
 * codecFor which codec decodes the rest of its fields. A type id not in the map does not fail the
 * decode, so a quest with such an objective still loads, and the validation pass in
 * QuestDefinitions then warns that it never completes.
 */
package za.co.weldedor.neroquests.quest;

import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.objective.CollectItemObjective;
import za.co.weldedor.neroquests.quest.objective.CraftItemObjective;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.EconomyObjective;
import za.co.weldedor.neroquests.quest.objective.GateOpenObjective;
import za.co.weldedor.neroquests.quest.objective.KillEntityObjective;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.objective.ReachDimensionObjective;
import za.co.weldedor.neroquests.quest.objective.UnknownObjective;
import za.co.weldedor.neroquests.quest.objective.VisitStructureObjective;

/** The objective types by id; an unknown id decodes to an {@link UnknownObjective} that keeps it. */
public final class ObjectiveTypes {
    /**
     * Map.ofEntries throws on duplicate keys when the class loads, so two objective classes
     * sharing a TYPE_ID stop loading. The map is immutable, so a new type must be added here.
     */
    private static final Map<Identifier, MapCodec<? extends ObjectiveSpec>> TYPES = Map.ofEntries(
            Map.entry(CollectItemObjective.TYPE_ID, CollectItemObjective.CODEC),
            Map.entry(CraftItemObjective.TYPE_ID, CraftItemObjective.CODEC),
            Map.entry(KillEntityObjective.TYPE_ID, KillEntityObjective.CODEC),
            Map.entry(ReachDimensionObjective.TYPE_ID, ReachDimensionObjective.CODEC),
            Map.entry(VisitStructureObjective.TYPE_ID, VisitStructureObjective.CODEC),
            Map.entry(GateOpenObjective.TYPE_ID, GateOpenObjective.CODEC),
            Map.entry(QuestCompleteObjective.TYPE_ID, QuestCompleteObjective.CODEC),
            Map.entry(CustomEventObjective.TYPE_ID, CustomEventObjective.CODEC),
            Map.entry(EconomyObjective.TYPE_ID, EconomyObjective.CODEC),
            Map.entry(ManualObjective.TYPE_ID, ManualObjective.CODEC));

    private ObjectiveTypes() {
    }

    public static MapCodec<? extends ObjectiveSpec> codecFor(Identifier typeId) {
        MapCodec<? extends ObjectiveSpec> codec = TYPES.get(typeId);
        // MapCodec.unit reads no fields, so the unknown objective keeps only its type id and none
        // of the other JSON fields.
        return codec != null ? codec : MapCodec.unit(new UnknownObjective(typeId));
    }
}
