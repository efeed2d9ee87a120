/* Stand-in for the wizard host's localized text lookup (InstallShield MultiPlatform): resource bundle text,
 * optionally formatted with arguments; the key itself when the bundle or key is missing. */
package com.installshield.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedStringResolver
{
    public static String resolve(String bundleName, String key)
    {
        String text = lookup(bundleName, key);
        return text == null ? key : text;
    }

    public static String resolve(String bundleName, String key, String[] args)
    {
        String text = lookup(bundleName, key);
        if (text == null)
            return key;
        if (args == null)
            return text;
        try {
            return MessageFormat.format(text, (Object[]) args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String lookup(String bundleName, String key)
    {
        if (bundleName == null || key == null)
            return null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = LocalizedStringResolver.class.getClassLoader();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
            return bundle.getString(key);
        } catch (MissingResourceException | ClassCastException e) {
            return null;
        }
    }
}
