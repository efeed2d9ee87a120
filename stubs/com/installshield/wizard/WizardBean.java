/* Stand-in for the wizard host's wizard bean base (InstallShield MultiPlatform): services, bean id and string resolution. */
package com.installshield.wizard;

import com.installshield.wizard.service.WizardServices;

public class WizardBean
{
    private WizardServices services;
    private String beanId;

    /** Host side: hands the bean the wizard services before it is used. */
    public void initialize(WizardServices services)
    {
        this.services = services;
    }

    public WizardServices getServices()
    {
        return services;
    }

    public String getBeanId()
    {
        return beanId;
    }

    public void setBeanId(String beanId)
    {
        this.beanId = beanId;
    }

    public String resolveString(String text)
    {
        return services.resolveString(text);
    }
}
