/* Stand-in for the wizard host's product action failure (InstallShield MultiPlatform): an exception with an error code. */
package com.installshield.product;

public class ProductException extends Exception
{
    private final int errorCode;

    public ProductException(int errorCode, String message, Exception cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ProductException(int errorCode, Exception cause)
    {
        super(cause == null ? null : cause.toString(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
