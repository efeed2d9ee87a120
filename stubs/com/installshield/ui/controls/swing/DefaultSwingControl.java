/* Stand-in for the wizard host's Swing control base (InstallShield MultiPlatform): the host initializes it with the
 * wizard services, which creates the control, then embeds its native component. */
package com.installshield.ui.controls.swing;

import com.installshield.database.runtime.ISDatabase;
import com.installshield.ui.controls.ISControl;
import com.installshield.wizard.service.WizardServices;

public abstract class DefaultSwingControl implements ISControl
{
    protected WizardServices wizardServices;

    /** The variable database of the wizard services. */
    public ISDatabase getISDatabaseDef()
    {
        return wizardServices == null ? null : wizardServices.getISDatabase();
    }

    protected abstract void createControl();

    protected void initControl()
    {
    }

    public abstract Object getNativeComponent();

    /** Host side: sets the services, then creates and initializes the control. */
    public void initialize(WizardServices services)
    {
        this.wizardServices = services;
        createControl();
        initControl();
    }
}
