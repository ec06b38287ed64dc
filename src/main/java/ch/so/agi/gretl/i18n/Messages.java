package ch.so.agi.gretl.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized texts from the bundle messages.properties beside this class. German is the base
 * bundle; the JVM's default locale plays no part, so a locale without its own bundle gets German.
 */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private Messages() {}

    public static boolean contains(Locale locale, String key) {
        return bundle(locale).containsKey(key);
    }

    public static String get(Locale locale, String key) {
        return bundle(locale).getString(key);
    }

    private static ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE, locale, NO_FALLBACK);
    }
}
