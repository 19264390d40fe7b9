/*
 * Defines an objective met while the player stands inside a generated structure, matched either by
 * an exact structure id or by a structure tag. The codec decodes both optional fields, then
 * rejects a record with both or neither, so the other methods assume exactly one is present and
 * call get() on the other without a check. measure checks the player's current position in their
 * own dimension. contentPresent and unknownTarget both read the server's structure registry, but
 * unknownTarget reports only targets that are definitely wrong.
 */
package za.co.weldedor.neroquests.quest.objective;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;

/**
 * The {@code neroquests:visit_structure} objective: stand inside a
 * generated structure. Exactly one of {@code structure} (an exact id) or
 * {@code tag} (a structure tag) is given — both or neither is a load
 * error.
 *
 * <p>Measured as 1 while the player stands inside a matching structure
 * piece, otherwise 0.</p>
 */
public record VisitStructureObjective(Optional<Identifier> structure, Optional<Identifier> tag) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "visit_structure");

    /**
     * The check runs through flatXmap in both directions, so encoding a record with both fields,
     * or neither, fails just like decoding one.
     */
    public static final MapCodec<VisitStructureObjective> CODEC = RecordCodecBuilder.<VisitStructureObjective>mapCodec(inst -> inst.group(
        Identifier.CODEC.optionalFieldOf("structure").forGetter(VisitStructureObjective::structure),
        Identifier.CODEC.optionalFieldOf("tag").forGetter(VisitStructureObjective::tag)
    ).apply(inst, VisitStructureObjective::new)).flatXmap(VisitStructureObjective::validateTarget, VisitStructureObjective::validateTarget);

    /** Exactly one filter form is accepted. */
    private static DataResult<VisitStructureObjective> validateTarget(VisitStructureObjective objective) {
        // Equal presence means both or neither; for example, {"tag": "minecraft:village"} passes
        // and {} fails.
        return objective.structure().isPresent() == objective.tag().isPresent()
            ? DataResult.error(() -> "a visit_structure objective takes exactly one of 'structure' or 'tag'")
            : DataResult.success(objective);
    }

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public OptionalInt measure(ObjectiveContext context) {
        // An unloaded dimension measures 0.
        ServerLevel level =
            context.server().getLevel(context.player().level().dimension());
        // Returning 0 rather than an empty result reads the objective as not met while the
        // player's dimension has no loaded level.
        if (level == null) {
            return OptionalInt.of(0);
        }
        boolean inside;
        if (this.structure.isPresent()) {
            Identifier wanted = this.structure.get();
            // The structure has to have a piece covering the player's block position; isValid is
            // false when no matching structure is found there.
            inside = level.structureManager()
                .getStructureWithPieceAt(context.player().blockPosition(),
                    holder -> holder.is(wanted)).isValid();
        } else {
            inside = level.structureManager()
                .getStructureWithPieceAt(context.player().blockPosition(),
                    TagKey.create(Registries.STRUCTURE, this.tag.get())).isValid();
        }
        return OptionalInt.of(inside ? 1 : 0);
    }

    @Override
    public boolean contentPresent(ObjectiveContext context) {
        Registry<Structure> registry = structures(context.server());
        if (this.structure.isPresent()) {
            return registry.containsKey(this.structure.get());
        }
        // An absent tag and a tag with no entries both count as missing content.
        return registry.get(TagKey.create(Registries.STRUCTURE, this.tag.get()))
            .map(tag -> tag.size() > 0)
            .orElse(false);
    }

    @Override
    public Optional<String> unknownTarget(MinecraftServer server, Set<Identifier> definedQuests) {
        Registry<Structure> registry = structures(server);
        if (this.structure.isPresent()) {
            // For example, a missing id under a mod that is not loaded gives no report, while a
            // missing minecraft id is reported.
            if (!registry.containsKey(this.structure.get())
                && ContentIds.ownedByLoadedMod(this.structure.get().getNamespace())) {
                return Optional.of("unknown structure " + this.structure.get() + " (its namespace's mod is loaded)");
            }
            return Optional.empty();
        }
        Identifier id = this.tag.get();
        // A tag absent from the registry is treated as empty.
        boolean empty = registry.get(TagKey.create(Registries.STRUCTURE, id))
            .map(tag -> tag.size() == 0)
            .orElse(true);
        // Outside the closed namespaces, an empty or missing tag gives no report.
        if (empty && ContentIds.closedNamespace(id.getNamespace())) {
            return Optional.of("structure tag " + id + " is empty or unknown");
        }
        return Optional.empty();
    }

    private static Registry<Structure> structures(MinecraftServer server) {
        // lookupOrThrow throws when the registry is absent instead of returning null.
        return server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
    }

    @Override
    public String contentLabel() {
        // Tags are shown with a leading "#", such as "#minecraft:village", so they stand apart
        // from exact ids.
        return this.structure.map(Identifier::toString).orElseGet(() -> "#" + this.tag.get());
    }
}
