/* Stand-in for the wizard host's design-time container definition (InstallShield MultiPlatform): the parent of control definitions. */
package com.installshield.database.designtime;

public class ISContainerDef
{
    public ISContainerDef()
    {
    }
}
