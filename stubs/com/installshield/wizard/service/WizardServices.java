/* Stand-in for the wizard host's service hub (InstallShield MultiPlatform): variable database, services by name,
 * $V/$J/$N string resolution, console user prompts and messages, and the uninstaller resources folder. */
package com.installshield.wizard.service;

import com.installshield.database.runtime.ISDatabase;
import com.installshield.util.UserInputRequest;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.file.GenericFileService;
import com.installshield.wizard.service.jvm.JVMService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class WizardServices
{
    public static final String FILE_SERVICE = "fileService";
    public static final String JVM_SERVICE = "jvmService";
    public static final String WIN32_REGISTRY_SERVICE = "win32RegistryService";
    public static final String PRODUCT_SERVICE = "productService";

    /** How deep variable values that hold further $V/$J/$N forms are resolved again. */
    private static final int MAX_DEPTH = 16;

    private final ISDatabase database;
    private final GenericFileService fileService = new GenericFileService();
    private final JVMService jvmService = new JVMService();
    private final Win32RegistryService registryService = new Win32RegistryService();
    private File uninstallerFolder;

    public WizardServices(ISDatabase database)
    {
        this.database = database;
    }

    public ISDatabase getISDatabase()
    {
        return database;
    }

    /** The service registered under the name: fileService, jvmService or win32RegistryService. */
    public Object getService(String name) throws ServiceException
    {
        if (FILE_SERVICE.equals(name))
            return fileService;
        if (JVM_SERVICE.equals(name))
            return jvmService;
        if (WIN32_REGISTRY_SERVICE.equals(name))
            return registryService;
        throw new ServiceException(ServiceException.SERVICE_NOT_AVAILABLE, "Service not available: " + name);
    }

    public boolean isServiceAvailable(String name) throws ServiceException
    {
        if (name == null)
            throw new ServiceException(ServiceException.SERVICE_NOT_AVAILABLE, "No service name given");
        return FILE_SERVICE.equals(name) || JVM_SERVICE.equals(name)
                || WIN32_REGISTRY_SERVICE.equals(name) || PRODUCT_SERVICE.equals(name);
    }

    /**
     * Expands $V(variable), $J(system property) and $N(path with native separators). Arguments are
     * resolved first (innermost first); a variable value that itself holds such forms is resolved again.
     * Undefined variables and properties give "".
     */
    public String resolveString(String text)
    {
        return resolve(text, 0);
    }

    private String resolve(String text, int depth)
    {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '$' && i + 2 < n && text.charAt(i + 2) == '(' && "VJN".indexOf(text.charAt(i + 1)) >= 0) {
                int close = findClose(text, i + 3);
                if (close < 0) {
                    // unbalanced: keep the rest as it is
                    out.append(text, i, n);
                    break;
                }
                String arg = resolve(text.substring(i + 3, close), depth);
                out.append(expand(text.charAt(i + 1), arg, depth));
                i = close + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Index of the ')' that closes a form whose argument starts at start, or -1. */
    private static int findClose(String text, int start)
    {
        int level = 1;
        for (int j = start; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '(')
                level++;
            else if (c == ')' && --level == 0)
                return j;
        }
        return -1;
    }

    private String expand(char kind, String arg, int depth)
    {
        switch (kind) {
            case 'V': {
                String value = database == null ? null : database.getVariableValue(arg);
                if (value == null)
                    return "";
                if (depth < MAX_DEPTH && value.indexOf('$') >= 0)
                    value = resolve(value, depth + 1);
                return value;
            }
            case 'J': {
                String value = System.getProperty(arg);
                return value == null ? "" : value;
            }
            default:
                return arg.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        }
    }

    /**
     * Asks the user on the console: prints the title, message and numbered options and reads one line.
     * The answer may be an option's number or its text (any case); an empty line, end of input or no
     * match picks the default. The response set on the request is the option object itself.
     */
    public UserInputRequest userInputRequested(UserInputRequest request)
    {
        String[] options = request.getOptions();
        Object defaultChoice = defaultOption(request);
        System.out.println();
        if (request.getTitle() != null)
            System.out.println("== " + request.getTitle() + " ==");
        if (request.getMessage() != null)
            System.out.println(request.getMessage());
        if (options != null) {
            for (int i = 0; i < options.length; i++)
                System.out.println("  " + (i + 1) + ") " + options[i]);
        }
        System.out.print("Choice" + (defaultChoice != null ? " [" + defaultChoice + "]" : "") + ": ");
        System.out.flush();

        String line = readLine();
        Object answer = defaultChoice;
        if (line != null && options != null) {
            line = line.trim();
            if (line.length() > 0) {
                Object match = null;
                try {
                    int number = Integer.parseInt(line);
                    if (number >= 1 && number <= options.length)
                        match = options[number - 1];
                } catch (NumberFormatException e) {
                    // not a number: match the text
                }
                if (match == null) {
                    for (int i = 0; i < options.length; i++) {
                        if (options[i] != null && options[i].equalsIgnoreCase(line)) {
                            match = options[i];
                            break;
                        }
                    }
                }
                if (match != null)
                    answer = match;
            }
        }
        if (line == null)
            System.out.println();
        request.setResponse(answer);
        return request;
    }

    /** The options entry that is the default (the same object when possible). */
    private static Object defaultOption(UserInputRequest request)
    {
        String[] options = request.getOptions();
        String def = request.getDefaultOption();
        if (options != null) {
            for (int i = 0; i < options.length; i++)
                if (options[i] == def)
                    return options[i];
            for (int i = 0; i < options.length; i++)
                if (options[i] != null && options[i].equals(def))
                    return options[i];
        }
        return def;
    }

    /** One line from System.in, read byte by byte so that no input of a later prompt is taken; null at end of input. */
    private static String readLine()
    {
        try {
            java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
            int b;
            while ((b = System.in.read()) != -1 && b != '\n')
                line.write(b);
            if (b == -1 && line.size() == 0)
                return null;
            return line.toString().replace("\r", "");
        } catch (IOException e) {
            return null;
        }
    }

    public void displayUserMessage(String title, String message, int type)
    {
        System.out.println();
        if (title != null)
            System.out.println("== " + title + " ==");
        if (message != null)
            System.out.println(message);
    }

    /** The URL of the file of that name in the uninstaller resources folder; opening it fails when it is not there. */
    public URL getResource(String name)
    {
        try {
            return new File(uninstallerFolder, name).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** Host side: the folder where uninstaller resources are stored (install) and read back (uninstall). */
    public void setUninstallerFolder(File folder)
    {
        this.uninstallerFolder = folder;
    }

    public File getUninstallerFolder()
    {
        return uninstallerFolder;
    }
}
