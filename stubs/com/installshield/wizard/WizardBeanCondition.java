/* Stand-in for the wizard host's bean condition (InstallShield MultiPlatform): decides whether a wizard bean is active. */
package com.installshield.wizard;

public abstract class WizardBeanCondition
{
    private WizardBean wizardBean;

    public WizardBean getWizardBean()
    {
        return wizardBean;
    }

    /** Host side: the bean the condition is attached to. */
    public void setWizardBean(WizardBean wizardBean)
    {
        this.wizardBean = wizardBean;
    }

    protected abstract boolean evaluateTrueCondition();

    public abstract String defaultName();

    public abstract String describe();

    /** Host side: evaluates the condition. */
    public boolean evaluate()
    {
        return evaluateTrueCondition();
    }
}
