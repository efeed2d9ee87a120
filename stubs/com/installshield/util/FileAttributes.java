/* Stand-in for the wizard host's file attributes (InstallShield MultiPlatform): octal permission bits. */
package com.installshield.util;

public class FileAttributes
{
    private int attributes;

    public FileAttributes()
    {
    }

    /** Octal permission bits, e.g. 0755. */
    public void setAttributes(int attributes)
    {
        this.attributes = attributes;
    }

    public int getAttributes()
    {
        return attributes;
    }
}
