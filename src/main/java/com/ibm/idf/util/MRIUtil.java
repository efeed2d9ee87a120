package com.ibm.idf.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Language codes of translated (MRI) features. Codes look like "en", "de", "pt_BR" and, for
 * Chinese, "zh-TW"; NL ids such as "pt.BR" or "zh.TW" are normalised to that form.
 */
public class MRIUtil
{
    private static final Set<String> LANGUAGES = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));
    private static final Set<String> COUNTRIES = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));

    /**
     * Normalise a language code: language lower-case, country upper-case, joined by "-" for
     * Chinese and by "_" otherwise. "pt.BR" gives "pt_BR", "zh_TW" gives "zh-TW", "DE" gives "de".
     */
    public static String getLanguageCode(String code)
    {
        if (code == null)
        {
            return null;
        }
        String[] parts = code.trim().split("[._-]");
        String language = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        String separator = language.equals("zh") ? "-" : "_";
        StringBuilder result = new StringBuilder(language);
        for (int i = 1; i < parts.length; i++)
        {
            result.append(separator).append(parts[i].toUpperCase(Locale.ROOT));
        }
        return result.toString();
    }

    /**
     * Whether a normalised code is an ISO 639 language ("de"), optionally followed by "_" or "-"
     * and one ISO 3166 country ("pt_BR", "zh-TW"). Case matters: "DE" or "pt_br" is not valid.
     */
    public static boolean isValidLanguageCode(String code)
    {
        if (code == null)
        {
            return false;
        }
        String[] parts = code.split("[_-]", -1);
        if (parts.length > 2 || !LANGUAGES.contains(parts[0]))
        {
            return false;
        }
        return parts.length == 1 || COUNTRIES.contains(parts[1]);
    }
}
