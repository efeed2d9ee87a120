/* Stand-in for the wizard host's Windows registry service (InstallShield MultiPlatform): only the Windows
 * branches of the beans call it; keys and string values are kept in memory. */
package com.installshield.wizard.platform.win32;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Win32RegistryService
{
    /** "root:key" and "root:key\valueName" -> value ("" for a key). */
    private final Map<String, String> entries = new HashMap<String, String>();

    public void createKey(int root, String parentKey, String key)
    {
        entries.put(root + ":" + parentKey + "\\" + key, "");
    }

    public void setStringValue(int root, String key, String valueName, boolean expandable, String value)
    {
        entries.put(root + ":" + key + "\\" + valueName, value);
    }

    /** Deletes the value valueName of the key. */
    public void deleteValue(int root, String key, String valueName)
    {
        entries.remove(root + ":" + key + "\\" + valueName);
    }

    /** Deletes the key parentKey\key with everything under it. */
    public void deleteKey(int root, String parentKey, String key, boolean recursive)
    {
        String id = root + ":" + parentKey + "\\" + key;
        for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();) {
            String name = i.next();
            if (name.equals(id) || name.startsWith(id + "\\"))
                i.remove();
        }
    }
}
