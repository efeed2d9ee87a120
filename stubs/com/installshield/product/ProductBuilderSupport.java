/* Stand-in for the wizard host's build-time support object (InstallShield MultiPlatform): records the packages
 * and services that product actions declare. */
package com.installshield.product;

import java.util.ArrayList;
import java.util.List;

public class ProductBuilderSupport
{
    private final List<String> packages = new ArrayList<String>();
    private final List<String> requiredServices = new ArrayList<String>();

    /** Records a package to put into the installer (with its sub packages when recursive). */
    public void putPackage(String name, boolean recursive)
    {
        packages.add(name);
    }

    public void putRequiredService(String name)
    {
        requiredServices.add(name);
    }

    /** Build-time events go to the console. */
    public void logEvent(Object source, String type, String message)
    {
        System.out.println(type + " " + source.getClass().getName() + ": " + message);
    }

    /** Host side. */
    public List<String> getPackages()
    {
        return packages;
    }

    /** Host side. */
    public List<String> getRequiredServices()
    {
        return requiredServices;
    }
}
