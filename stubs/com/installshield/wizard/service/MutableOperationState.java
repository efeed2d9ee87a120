/* Stand-in for the wizard host's state of a running install operation (InstallShield MultiPlatform):
 * progress, status lines (echoed to the console) and the cancel flag. */
package com.installshield.wizard.service;

import com.installshield.util.Progress;

public class MutableOperationState
{
    private final Progress progress = new Progress();
    private volatile String statusDetail;
    private volatile boolean canceled;

    public Progress getProgress()
    {
        return progress;
    }

    public void setPercentComplete(int percent)
    {
        progress.setPercentComplete(percent);
    }

    public synchronized void setStatusDescription(String description)
    {
        String old = progress.getStatusDescription();
        progress.setStatusDescription(description);
        if (description != null && description.trim().length() > 0 && !description.equals(old))
            System.out.println("[status] " + description.trim());
    }

    public synchronized void setStatusDetail(String detail)
    {
        String old = statusDetail;
        statusDetail = detail;
        if (detail != null && detail.trim().length() > 0 && !detail.equals(old))
            System.out.println("[status]   " + detail.trim());
    }


    public boolean isCanceled()
    {
        return canceled;
    }

    /** Asks the running operation to stop: the host, or an action whose prompt the user cancelled. */
    public void setCanceled(boolean canceled)
    {
        this.canceled = canceled;
    }
}
