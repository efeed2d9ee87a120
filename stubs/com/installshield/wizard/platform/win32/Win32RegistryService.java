/* Stand-in for the wizard host's Windows registry service (InstallShield MultiPlatform): keys and string
 * values kept in memory. */
package com.installshield.wizard.platform.win32;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Win32RegistryService
{
    /** "root:key\path" (any case) -> value name -> value. */
    private final Map<String, Map<String, String>> keys = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);

    private static String id(int root, String key)
    {
        String k = key == null ? "" : key;
        while (k.endsWith("\\"))
            k = k.substring(0, k.length() - 1);
        return root + ":" + k;
    }

    private static String child(String parent, String key)
    {
        if (parent == null || parent.length() == 0)
            return key;
        return parent + "\\" + key;
    }

    public synchronized void createKey(int root, String parentKey, String key)
    {
        String id = id(root, child(parentKey, key));
        if (!keys.containsKey(id))
            keys.put(id, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
    }

    /** Sets a string value; the key is created when missing. */
    public synchronized void setStringValue(int root, String key, String valueName, boolean expandable, String value)
    {
        String id = id(root, key);
        Map<String, String> values = keys.get(id);
        if (values == null) {
            values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            keys.put(id, values);
        }
        values.put(valueName == null ? "" : valueName, value);
    }

    /** Deletes the key parentKey\key with its values; its sub keys too when recursive (else they must not exist). */
    public synchronized void deleteKey(int root, String parentKey, String key, boolean recursive)
    {
        String id = id(root, child(parentKey, key));
        String prefix = id + "\\";
        List<String> sub = new ArrayList<String>();
        for (String k : keys.keySet())
            if (k.regionMatches(true, 0, prefix, 0, prefix.length()))
                sub.add(k);
        if (!sub.isEmpty() && !recursive)
            throw new IllegalStateException("Registry key has sub keys: " + id);
        for (String k : sub)
            keys.remove(k);
        keys.remove(id);
    }

    /** Host side: the string value, or null. */
    public synchronized String getStringValue(int root, String key, String valueName)
    {
        Map<String, String> values = keys.get(id(root, key));
        return values == null ? null : values.get(valueName == null ? "" : valueName);
    }

    /** Host side: whether the key exists. */
    public synchronized boolean keyExists(int root, String key)
    {
        return keys.containsKey(id(root, key));
    }
}
