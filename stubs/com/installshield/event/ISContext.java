/* Stand-in for the wizard host's event context (InstallShield MultiPlatform): gives event handlers the wizard services. */
package com.installshield.event;

import com.installshield.wizard.service.WizardServices;

public class ISContext
{
    private final WizardServices services;

    public ISContext(WizardServices services)
    {
        this.services = services;
    }

    public WizardServices getServices()
    {
        return services;
    }
}
