/* Stand-in for the wizard host's wizard bean event (InstallShield MultiPlatform): the event passed to execute. */
package com.installshield.wizard;

public class WizardBeanEvent
{
    private final Object source;

    public WizardBeanEvent(Object source)
    {
        this.source = source;
    }

    public Object getSource()
    {
        return source;
    }
}
