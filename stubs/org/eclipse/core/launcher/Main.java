/* Stand-in for the Eclipse platform launcher (startup.jar) running the update manager's standalone application
 * (org.eclipse.update.core.standaloneUpdate): enables or disables an installed feature in the framework's
 * configuration. Uses only JDK classes: it is packed into a jar of its own. */
package org.eclipse.core.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Parses the launcher arguments and checks that the features folder holds a folder named
 * featureId_*. It then records the feature as enabled or disabled in
 * configuration/features.properties under the working directory, exiting with code 1 on any
 * failure.
 */
public class Main
{
    public static final String STANDALONE_UPDATE = "org.eclipse.update.core.standaloneUpdate";
    public static final String CONFIGURATION_FILE = "configuration" + File.separator + "features.properties";

    /**
     * -application org.eclipse.update.core.standaloneUpdate -command enable|disable -featureId ID [-data D];
     * the framework folder is the current working directory.
     */
    public static void main(String[] args)
    {
        String application = null;
        String command = null;
        String featureId = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("-vmargs".equalsIgnoreCase(a))
                break;
            boolean hasValue = i + 1 < args.length;
            if ("-application".equalsIgnoreCase(a) && hasValue)
                application = args[++i];
            else if ("-command".equalsIgnoreCase(a) && hasValue)
                command = args[++i];
            else if ("-featureId".equalsIgnoreCase(a) && hasValue)
                featureId = args[++i];
            else if ("-data".equalsIgnoreCase(a) && hasValue)
                i++; // workspace: not needed
        }
        int rc = run(new File(System.getProperty("user.dir")).getAbsoluteFile(), application, command, featureId);
        if (rc != 0)
            System.exit(rc);
    }

    static int run(File framework, String application, String command, String featureId)
    {
        // Any other application id gives exit code 1 in this stub, unlike the Eclipse launcher,
        // which starts the platform and runs whichever application the -application option names.
        if (!STANDALONE_UPDATE.equals(application)) {
            System.err.println("Unsupported application: " + application);
            return 1;
        }
        if (!"enable".equals(command) && !"disable".equals(command)) {
            System.err.println("Unsupported command: " + command + " (enable or disable)");
            return 1;
        }
        if (featureId == null || featureId.trim().length() == 0) {
            System.err.println("No -featureId given");
            return 1;
        }
        if (!isInstalled(framework, featureId)) {
            System.err.println("Feature not installed: " + featureId + " (no folder "
                    + new File(framework, "features") + File.separator + featureId + "_*)");
            return 1;
        }
        File file = new File(framework, CONFIGURATION_FILE);
        Properties state = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            } catch (IOException e) {
                System.err.println("Cannot read " + file + ": " + e.getMessage());
                return 1;
            }
        }
        state.setProperty(featureId, "enable".equals(command) ? "enabled" : "disabled");
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            System.err.println("Cannot create " + folder);
            return 1;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            state.store(out, "feature states");
        } catch (IOException e) {
            System.err.println("Cannot write " + file + ": " + e.getMessage());
            return 1;
        }
        System.out.println("Feature " + featureId + " " + state.getProperty(featureId) + ".");
        return 0;
    }

    private static boolean isInstalled(File framework, String featureId)
    {
        File[] entries = new File(framework, "features").listFiles();
        if (entries == null)
            return false;
        for (File entry : entries)
            if (entry.isDirectory() && entry.getName().startsWith(featureId + "_"))
                return true;
        return false;
    }
}
