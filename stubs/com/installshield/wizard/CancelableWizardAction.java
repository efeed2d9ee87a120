/* Stand-in for the wizard host's runnable wizard action (InstallShield MultiPlatform): an action the host executes,
 * reporting progress through its state. */
package com.installshield.wizard;

public abstract class CancelableWizardAction extends WizardBean
{
    private final RunnableWizardBeanState state = new RunnableWizardBeanState();

    public abstract void execute(WizardBeanEvent event);

    public RunnableWizardBeanState getState()
    {
        return state;
    }
}
