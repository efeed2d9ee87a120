/* Stand-in for the wizard host's progress state of a running wizard action (InstallShield MultiPlatform). */
package com.installshield.wizard;

public class RunnableWizardBeanState
{
    private volatile int percentComplete;
    private volatile String statusDetail;

    public void setPercentComplete(int percentComplete)
    {
        this.percentComplete = percentComplete;
    }

    public int getPercentComplete()
    {
        return percentComplete;
    }

    public void setStatusDetail(String statusDetail)
    {
        this.statusDetail = statusDetail;
    }

    public String getStatusDetail()
    {
        return statusDetail;
    }
}
