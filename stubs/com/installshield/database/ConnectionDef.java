/* Stand-in for the wizard host's design-time database connection definition (InstallShield MultiPlatform). */
package com.installshield.database;

public class ConnectionDef
{
    public ConnectionDef()
    {
    }
}
