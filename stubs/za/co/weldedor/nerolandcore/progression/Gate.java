// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.progression.Gate: a data-pack gate declaration
package za.co.weldedor.nerolandcore.progression;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** A declared gate: its id, scope and the gates it requires (none for a "record gate"). */
public record Gate(Identifier id, GateScope scope, List<Identifier> requires) {

    public Gate {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(scope, "scope");
        requires = List.copyOf(requires);
    }
}
