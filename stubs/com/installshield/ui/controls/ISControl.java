/* Stand-in for the wizard host's UI control contract (InstallShield MultiPlatform): a control gives the host its native component. */
package com.installshield.ui.controls;

public interface ISControl
{
    Object getNativeComponent();
}
