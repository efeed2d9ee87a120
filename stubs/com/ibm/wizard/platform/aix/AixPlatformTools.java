/* Stand-in for the wizard host's AIX helper functions (InstallShield MultiPlatform AIX platform pack): splits text into fields. */
package com.ibm.wizard.platform.aix;

import java.util.Vector;

public class AixPlatformTools
{
    /**
     * Splits text at every character that is one of delimiters and returns the fields as Strings.
     * With keepEmpty, empty fields (between adjacent delimiters, or at either end) are kept so
     * field indexes stay right: "0:a::b:c" gives [0, a, "", b, c].
     */
    public static Vector convertStringToVector(String text, String delimiters, boolean keepEmpty)
    {
        Vector<String> fields = new Vector<String>();
        if (text == null)
            return fields;
        String delims = delimiters == null ? "" : delimiters;
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (delims.indexOf(c) >= 0) {
                if (keepEmpty || field.length() > 0)
                    fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        if (keepEmpty || field.length() > 0)
            fields.add(field.toString());
        return fields;
    }
}
