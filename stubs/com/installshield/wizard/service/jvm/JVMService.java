/* Stand-in for the wizard host's JVM service (InstallShield MultiPlatform): the home of the running JVM. */
package com.installshield.wizard.service.jvm;

public class JVMService
{
    public String getJVMHome(String jvmId)
    {
        return System.getProperty("java.home");
    }
}
