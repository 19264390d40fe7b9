// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.link.LinkAlert: one alert on NeroLink's banner
package za.co.weldedor.nerolandcore.link;

import java.util.Objects;

/** An alert shown on NeroLink's banner, raised by {@code ownerModId}; {@code createdAt} is epoch ms. */
public record LinkAlert(String id, String ownerModId, Severity severity, String text, long createdAt) {

    /** How prominently the banner shows an alert. */
    public enum Severity { INFO, WARNING }

    public LinkAlert {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(ownerModId, "ownerModId");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(text, "text");
    }

    /** A new alert stamped with the current time. */
    public static LinkAlert raise(String id, String ownerModId, Severity severity, String text) {
        return new LinkAlert(id, ownerModId, severity, text, System.currentTimeMillis());
    }
}
