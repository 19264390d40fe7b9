package za.co.weldedor.neroquests.telemetry;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies a Sentry event as a failure of mixins owned by <em>other</em> mods.
 * Only exceptions from the {@code org.spongepowered.asm.mixin.} package are
 * considered; their text is parsed for {@code from mod <modid>} owners and
 * {@code <modid>.mixins.json} / {@code <modid>.mixin.json} identifiers.
 * <p>
 * Conservative by design: ANY {@code nero*}-named owner vetoes the drop, so a
 * genuine bug in this mod's own mixins is never classified as foreign.
 */
final class ForeignMixinFailure {

    private static final String MIXIN_PACKAGE = "org.spongepowered.asm.mixin.";

    private static final Pattern FROM_MOD = Pattern.compile("from mod ([A-Za-z0-9_.\\-]+?)(?:->|\\s|$|\\])");
    /**
     * Matches both "bar.mixins.json" and "bar.mixin.json", capturing "bar".
     */
    private static final Pattern CONFIG =
            Pattern.compile("([A-Za-z0-9_.\\-]+)\\.mixins?\\.json");

    private ForeignMixinFailure() {
    }

    static boolean matches(SentryEvent event) {
        boolean foreign = false;

        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException ex : exceptions) {
                String module = ex.getModule();
                String type = ex.getType();
                // Appending a dot lets a module named exactly org.spongepowered.asm.mixin match
                // the dotted prefix.
                boolean mixin = (module != null && (module + ".").startsWith(MIXIN_PACKAGE))
                        || (type != null && type.startsWith(MIXIN_PACKAGE));
                if (!mixin) {
                    continue;
                }
                int verdict = owners(ex.getValue());
                if (verdict < 0) {
                    // One nero owner vetoes the whole event, even if earlier exceptions were
                    // foreign.
                    return false;
                }
                foreign |= verdict > 0;
            }
        }

        // Stops when a cause returns itself, which would otherwise loop forever.
        for (Throwable t = event.getThrowable(), last = null; t != null && t != last; last = t, t = t.getCause()) {
            if (!t.getClass().getName().startsWith(MIXIN_PACKAGE)) {
                continue;
            }
            int verdict = owners(t.getMessage());
            if (verdict < 0) {
                return false;
            }
            foreign |= verdict > 0;
        }

        return foreign;
    }

    /** Negative = names a nero* owner; positive = foreign owner(s); zero = nothing matched. */
    private static int owners(String message) {
        if (message == null || message.isEmpty()) {
            return 0;
        }
        boolean any = false;
        for (Pattern p : new Pattern[] {FROM_MOD, CONFIG}) {
            Matcher m = p.matcher(message);
            while (m.find()) {
                any = true;
                // Lowercased so "NeroQuests" also vetoes.
                String id = m.group(1).toLowerCase(Locale.ROOT);
                if (id.startsWith("nero")) {
                    return -1;
                }
            }
        }
        return any ? 1 : 0;
    }
}
