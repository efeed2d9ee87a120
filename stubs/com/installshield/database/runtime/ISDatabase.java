/* Stand-in for the wizard host's runtime variable database (InstallShield MultiPlatform): wizard variables kept in a map. */
package com.installshield.database.runtime;

import java.util.HashMap;
import java.util.Map;

public class ISDatabase
{
    private final Map<String, String> variables = new HashMap<String, String>();

    /** The value of the variable, or null when it is not defined. */
    public synchronized String getVariableValue(String name)
    {
        return variables.get(name);
    }

    public synchronized void setVariableValue(String name, String value)
    {
        variables.put(name, value);
    }
}
