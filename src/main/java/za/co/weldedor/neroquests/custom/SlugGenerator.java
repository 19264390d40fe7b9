package za.co.weldedor.neroquests.custom;

import java.security.SecureRandom;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * Random eight-character lowercase slugs for custom-quest and chapter ids.
 *
 * <p>Thirty-two symbols: the letters a to z and the digits 2 to 7.
 */
public final class SlugGenerator {
    private SlugGenerator() {}

    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();

    public static final int LENGTH = 8;

    private static final RandomGenerator RUNTIME = new SecureRandom();

    /** One slug. */
    public static String next(RandomGenerator random) {
        char[] out = new char[LENGTH];
        for (int index = 0; index < LENGTH; index++) {
            out[index] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(out);
    }

    /** A slug the taken set does not contain. */
    public static String unique(RandomGenerator random, Predicate<String> taken) {
        for (int attempt = 0; attempt < 64; attempt++) {
            String slug = next(random);
            if (!taken.test(slug)) {
                return slug;
            }
        }
        // After 64 collisions, fall back to double-length slugs.
        String slug;
        do {
            slug = next(random) + next(random);
        } while (taken.test(slug));
        return slug;
    }

    /** A collision-avoiding slug from the runtime source; the overload above lets tests supply the source. */
    public static String unique(Predicate<String> taken) {
        return unique(RUNTIME, taken);
    }

    /**
     * Whether {@code slug} is 8 to 16 characters drawn only from the slug alphabet.
     */
    public static boolean isSlug(String slug) {
        if (slug == null || slug.length() < LENGTH || slug.length() > LENGTH * 2) {
            return false;
        }
        for (int index = 0; index < slug.length(); index++) {
            char c = slug.charAt(index);
            if (!(c >= 'a' && c <= 'z') && !(c >= '2' && c <= '7')) {
                return false;
            }
        }
        return true;
    }
}
