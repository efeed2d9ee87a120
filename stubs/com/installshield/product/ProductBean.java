/* Stand-in for the wizard host's product bean base (InstallShield MultiPlatform): holds the wizard services. */
package com.installshield.product;

import com.installshield.wizard.service.WizardServices;

public class ProductBean
{
    private WizardServices services;

    /** Host side: hands the bean the wizard services before it is used. */
    public void initialize(WizardServices services)
    {
        this.services = services;
    }

    public WizardServices getServices()
    {
        return services;
    }
}
