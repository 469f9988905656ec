// Stand-in for the host (z9 access-control server): messages of a resource bundle, by locale.
package z9.presentation;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MultiLocaleMessages {
    private final String bundleName;
    private final ClassLoader classLoader;

    public MultiLocaleMessages(String bundleName, Class<?> clazz) {
        this.bundleName = bundleName;
        this.classLoader = clazz.getClassLoader();
    }

    private ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale != null ? locale : Locale.getDefault(), classLoader);
    }

    public String getString_DefaultLocale(String key) {
        return getString(null, key);
    }

    // a missing key yields "!key!"
    public String getString(Locale locale, String key) {
        try {
            return bundle(locale).getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public boolean hasString(Locale locale, String key) {
        try {
            return bundle(locale).containsKey(key);
        } catch (MissingResourceException e) {
            return false;
        }
    }
}
