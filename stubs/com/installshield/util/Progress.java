/* Stand-in for the wizard host's progress record (InstallShield MultiPlatform): percent complete and status description. */
package com.installshield.util;

public class Progress
{
    private volatile int percentComplete;
    private volatile String statusDescription;

    public int getPercentComplete()
    {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete)
    {
        this.percentComplete = percentComplete;
    }

    public String getStatusDescription()
    {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription)
    {
        this.statusDescription = statusDescription;
    }
}
