// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.progression.GateScope: who a progression gate opens for
package za.co.weldedor.nerolandcore.progression;

/** A gate opens for one player, or for the whole server. */
public enum GateScope { PLAYER, SERVER }
