/* Stand-in for the wizard host's build-time support object (InstallShield MultiPlatform): records the packages,
 * services and events that product actions declare. */
package com.installshield.product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductBuilderSupport
{
    private final List<String> packages = new ArrayList<String>();
    private final List<String> requiredServices = new ArrayList<String>();
    private final List<String> events = new ArrayList<String>();

    private final List<String> recursivePackages = new ArrayList<String>();

    /** Records a package to put into the installer; recursive includes its sub packages. */
    public void putPackage(String name, boolean recursive)
    {
        packages.add(name);
        if (recursive)
            recursivePackages.add(name);
    }

    public void putRequiredService(String name)
    {
        requiredServices.add(name);
    }

    public void logEvent(Object source, String type, String message)
    {
        String who = source == null ? "" : source.getClass().getName();
        events.add(type + " " + who + ": " + message);
    }

    /** Host side. */
    public List<String> getPackages()
    {
        return Collections.unmodifiableList(packages);
    }

    /** Host side: whether the package was put with its sub packages. */
    public boolean isRecursivePackage(String name)
    {
        return recursivePackages.contains(name);
    }

    public List<String> getRequiredServices()
    {
        return Collections.unmodifiableList(requiredServices);
    }

    public List<String> getEvents()
    {
        return Collections.unmodifiableList(events);
    }
}
