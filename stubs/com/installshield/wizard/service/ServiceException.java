/* Stand-in for the wizard host's service failure (InstallShield MultiPlatform): an exception with an error code. */
package com.installshield.wizard.service;

public class ServiceException extends Exception
{
    public static final int SERVICE_NOT_AVAILABLE = 1;
    public static final int OPERATION_FAILED = 2;

    private final int errorCode;

    public ServiceException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
