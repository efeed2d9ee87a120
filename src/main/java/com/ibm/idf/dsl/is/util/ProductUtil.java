package com.ibm.idf.dsl.is.util;

import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.MRIUtil;
import com.ibm.idf.util.RuntimeUtil;
import com.ibm.idf.util.XMLParser;
import com.installshield.product.ProductBean;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.WizardServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Product information and functions.
 */
public class ProductUtil
{
    /** Native entry names */
    public final static String            ASE_AIX_MK1        = "/usr/sbin/mkitab";
    public final static String            ASE_AIX_MK2        = ":2:once:";
    public final static String            ASE_AIX_RM         = "/usr/sbin/rmitab";
    public final static String            ASE_WIN_RUN        = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
    public final static String            ASE_WIN_UNINSTALL  = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    public final static String            ASE_WIN_KEY        = "infocenter.installer";
    public final static String            ASE_WIN_START1     = "startcmd.exe /cd";
    public final static String            ASE_WIN_START2     = "/command uninstall.exe";
    public final static String            ASE_WIN_DISPLAY_NAME   = "DisplayName";
    public final static String            ASE_WIN_UNINSTALL_STRING   = "UninstallString";
    public final static String            INTERNET_SHORTCUT = "[InternetShortcut]";
    public final static String            LAUNCH_LOCAL_NAME  = "infocenter_local.url";
    public final static String            LAUNCH_REMOTE_NAME = "infocenter_internet.url";
    public final static String            PARAM_LANG         = "?lang=";
    public final static String            URL_EQUALS         = "URL=";
    public final static String            BIN_SH             = "#!/bin/sh";
    public final static String            DEFAULT_BROWSER    = "/usr/bin/defaultbrowser";
    public final static String            EXEC_MOD           = "chmod +x ";
    public static Locale                   currentLocale      = new Locale("en", "US");
    

    /**
     * Add an autostart entry.
     * 
     * @param installDir  Product installation directory.
     * @param entryName   Startup entry name.
     * @param bean        Product bean.
     * @throws Exception  Failed to add entry.
     */
    public static void addAutoStartEntry(String installDir, String entryName, ProductBean bean) throws Exception
    {
        // Only AIX and Windows are handled, found by an upper-cased substring of os.name. On AIX
        // the old inittab record is removed first so a rerun does not leave two. On Windows the
        // script path is quoted so spaces in installDir survive.
        try
        {  
            // Linux operating systems implement different methods for handling auto-start entries.
            // For now, we are supporting AIX and Windows operating systems.
            
            if (System.getProperty("os.name").toUpperCase().indexOf("AIX") > -1)
            {
                // Remove entry if it exists
                // Check return code?
                RuntimeUtil.runCommand(ASE_AIX_RM + " " + entryName, null, new File(installDir));
                
                // Add the startup script
                // Check return code?
                RuntimeUtil.runCommand(ASE_AIX_MK1 + " " + entryName + ASE_AIX_MK2 + installDir + File.separator + "ic_startup.sh", null, new File(installDir));
            }
            else if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") > -1)
            {
                // Quote the startup script 
                String eclipseScript = "\"" + installDir + File.separator + "ic_startup.bat" + "\"";
                
                // Add the startup script
                ((Win32RegistryService)(bean.getServices().getService("win32RegistryService"))).setStringValue(4, ASE_WIN_RUN, entryName, false, eclipseScript);
            }
            
            // Logged on every system, including ones where neither branch ran and nothing was
            // changed.
            Log.info("Added Eclipse autostart entry, Eclipse will start when the system starts.");
            LogUtil.info("Added Eclipse autostart entry, Eclipse will start when the system starts.");
        }
        catch (Exception e)
        {
            Log.error("Error adding Eclipse autostart entry.", e);
            LogUtil.error("Error adding Eclipse autostart entry.", e);
            
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }
    
    
    /**
     * Remove an autostart entry.
     * 
     * @param installDir  Product installation directory.
     * @param entryName   Startup entry name.
     * @param bean        Product bean.
     * @throws Exception  Failed to remove entry
     */
    public static void removeAutoStartEntry(String installDir, String entryName, ProductBean bean) throws Exception
    {
        // Mirrors addAutoStartEntry: rmitab on AIX, deletion of the Run value on Windows, nothing
        // elsewhere.
        try
        {
            // Linux operating systems implement different methods for handling auto-start entries.
            // For now, we are supporting AIX and Windows operating systems.
            
            if (System.getProperty("os.name").toUpperCase().indexOf("AIX") > -1)
            {
                // Remove entry if it exists
                // Check return code?
                RuntimeUtil.runCommand(ASE_AIX_RM + " " + entryName, null, new File(installDir));
            }
            else if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") > -1)
            {
                ((Win32RegistryService)(bean.getServices().getService("win32RegistryService"))).deleteValue(4, ASE_WIN_RUN, entryName);
            }
            
            Log.info("Removed Eclipe autostart entry.");
            LogUtil.info("Removed Eclipe autostart entry.");
        }
        catch (Exception e)
        {
            Log.error("Error removing Eclipse autostart entry.", e);
            LogUtil.error("Error removing Eclipse autostart entry.", e);
            
            throw e;
        }
    }
    
    
    /**
     * Add the uninstaller entry to the Windows registry.
     * Uninstall is run through the startcmd command.
     * 
     * @param productKey      Product registry key.
     * @param displayName     Display name.
     * @param installDir      Product installation directory.
     * @param bean            Product bean.
     * @throws Exception  Failed to issue command.
     */
    public static void registryAddUninstall(String productKey, String displayName, String installDir, ProductBean bean) throws Exception
    {
    	// Add only on Windows (registry is native only).
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") > -1)
        {
	    	try
	    	{
		    	// installDir is joined with no separator before startcmd.exe, so it must already
		    	// end in one. For example, "C:\ic\" gives "C:\ic\startcmd.exe /cd C:\ic\ /command
		    	// uninstall.exe".
		    	String uninstallString = installDir + ASE_WIN_START1 + " " + installDir + " " + ASE_WIN_START2;
		    	Win32RegistryService reg = (Win32RegistryService)(bean.getServices().getService("win32RegistryService"));
		    	// DisplayName and UninstallString both go under Uninstall\<productKey>, the same
		    	// key registryRemoveUninstall deletes.
		    	reg.createKey(4, ASE_WIN_UNINSTALL, productKey);
		    	reg.setStringValue(4, ASE_WIN_UNINSTALL + "\\" + productKey, ASE_WIN_DISPLAY_NAME, false, displayName);
		    	reg.setStringValue(4, ASE_WIN_UNINSTALL + "\\" + productKey, ASE_WIN_UNINSTALL_STRING, false, uninstallString);
		    	LogUtil.info("Registered product uninstaller in Windows registry:  " + uninstallString);
		    	Log.info("Registered product uninstaller in Windows registry:  " + uninstallString);
	    	}
	    	catch (Exception e)
	    	{
	    		LogUtil.error("Error adding uninstaller to windows registry.", e);
	    		Log.error("Error adding uninstaller to windows registry.", e);
	    		throw e;
	    	}
        }
    }

    
    /**
     * Remove the uninstaller entry from the Windows registry.
     * 
     * @param productKey   Product registry key.
     * @param bean         Product bean.
     * @throws Exception  Failed to issue command.
     */
    public static void registryRemoveUninstall(String productKey, ProductBean bean) throws Exception
    {
    	// Remove only on Windows (registry is native only).
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") > -1)
        {
	    	// Does nothing off Windows. On Windows a failed delete is logged and rethrown.
	    	try
	    	{
		    	((Win32RegistryService)(bean.getServices().getService("win32RegistryService"))).deleteKey(4, ASE_WIN_UNINSTALL, productKey, false);
		    	LogUtil.info("Unregistered product uninstaller from windows registry.");
		    	Log.info("Unregistered product uninstaller from windows registry.");
	    	}
	    	catch (Exception e)
	    	{
	    		LogUtil.error("Error unregistering uninstaller from windows registry.", e);
	    		Log.error("Error unregistering uninstaller from windows registry.", e);
	    		throw e;
	    	}
        }
    }
    
    
    /**
     * Create a local stub file.
     * 
     * @param  dirname  Product directory.
     * @param  port     Web port number.
     * @param  lang     Language code.
     * @throws Exception  Failed to open or write file.
     */
    public static void createLocalShortcut(String dirname, int port, String lang) throws Exception
    {
        File dir = new File(dirname);
        // Built before the try so the catch block can still report the path.
        File shortcut = new File(dir, LAUNCH_LOCAL_NAME);
        
        try
        {
	        // Create the directory if it does not exist
	    	dir.mkdirs();
	        
	        // Language parameter string (if available)
	        String langParm = "";
	        if (lang != null)
	        {
	            langParm = PARAM_LANG + lang;
	        }
	        
	        // URL entry
	        ArrayList lines = new ArrayList();
	        // Off Windows the .url file holds a shell script that opens the URL through
	        // DEFAULT_BROWSER. On Windows it holds a two-line internet shortcut.
	        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") < 0)
	        {
	            lines.add(BIN_SH);
	            lines.add(DEFAULT_BROWSER + " http://localhost:" + port + "/help/index.jsp" + langParm);
	            FileUtil.write(shortcut, lines, false, XMLParser.UTF8, true);
	            // chmod runs only after the write, since the file has to exist first.
	            RuntimeUtil.runCommand(EXEC_MOD + shortcut.getPath(), null, null);
	        }
	        else
	        {
	            lines.add(INTERNET_SHORTCUT);
	            lines.add(URL_EQUALS + "http://localhost:" + port + "/help/index.jsp" + langParm);
	            FileUtil.write(shortcut, lines, false, XMLParser.UTF8, true);
	        }
            
	        Log.info("Created information center shortcut:  " + shortcut.getPath());
    		LogUtil.info("Created information center shortcut:  " + shortcut.getPath());
        }
        catch (Exception e)
        {
            Log.error("Error creating information center shrotcut:  " + shortcut.getPath(), e);
            LogUtil.error("Error creating information center shrotcut:  " + shortcut.getPath(), e);
            throw e;
        }
    }
    
    
    /**
     * Create an Internet stub file.
     * 
     * @param dirname    Product directory.
     * @param masterURL  Master URL.
     * @throws Exception  Failed to open or write file.
     */
    public static void createInternetShortcut(String dirname, String masterURL) throws Exception
    {
        File dir = new File(dirname);
        // Same layout as createLocalShortcut, but masterURL is used as given, with no port or
        // language added.
        File shortcut = new File(dir, LAUNCH_REMOTE_NAME);
        
        try
        {
	        // Create the directory if it does not exist
	        dir.mkdirs();
	        
	        // URL entry
	        ArrayList lines = new ArrayList();
	        // A non-Windows system gets an executable script, even though the file keeps the .url
	        // name.
	        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") < 0)
	        {
	            lines.add(BIN_SH);
	            lines.add(DEFAULT_BROWSER + " " + masterURL);
	            FileUtil.write(shortcut, lines, false, XMLParser.UTF8, true);
	            RuntimeUtil.runCommand(EXEC_MOD + shortcut.getPath(), null, null);
	        }
	        else
	        {
	            lines.add(INTERNET_SHORTCUT);
	            lines.add(URL_EQUALS + masterURL);
	            FileUtil.write(shortcut, lines, false, XMLParser.UTF8, true);
	        }
	        
	        Log.info("Created information center Internet shortcut:  " + shortcut.getPath());
	        LogUtil.info("Created information center Internet shortcut:  " + shortcut.getPath());
        }
        catch (Exception e)
        {
            Log.error("Error creating information center Internet shrotcut:  " + shortcut.getPath(), e);
            LogUtil.error("Error creating information center Internet shrotcut:  " + shortcut.getPath(), e);
            throw e;
        }
    }
    

    /**
     * Remove extra uninstaller entries.
     * 
     * @param services    Service bean.
     * @param installDir  Installation directory.
     */
    public static void removeUninstallers(WizardServices services, String installDir) throws Exception
    {
        // Remove uninstaller directories
        File install = new File(installDir);
        if (install.exists())
        {
            File[] children = install.listFiles();
            for (int i = 0; i < children.length; i++)
            {
                File child = children[i];
                // Removes directories whose names start with "uninstall", except one named exactly
                // "uninstall" (case ignored). For example, "uninstall2" goes and "Uninstall"
                // stays.
                if ((child.isDirectory()) && (child.getName().startsWith("uninstall")) && (!child.getName().equalsIgnoreCase("uninstall")))
                {
                    LogUtil.info("Removing extra uninstaller: " + child.getPath());
                    if (!FileUtil.deleteDir(child))
                    {
                        // The JVM retries this at exit. Like File.delete, that only succeeds if
                        // the directory is empty by then.
                        child.deleteOnExit();
                    }
                }
            }
        }
        
        // Remove Windows registry uninstall entry
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") > -1)
        {
            ((Win32RegistryService)(services.getService("win32RegistryService"))).deleteKey(4, ASE_WIN_UNINSTALL, ASE_WIN_KEY, false);
            // The fixed ASE_WIN_KEY entry is deleted, whatever productKey the product was
            // registered with.
            LogUtil.info("Deleted extra windows registry entry.");
        }
    }
    

    /**
     * Find the best language match.
     * 
     * @param codes  Language codes with available MRI files.
     * @return       Best language match.
     */
    public static String findLocaleMatch(String[] codes)
    {
        // Preference order: exact match with the default locale, then the same language, then
        // English, then codes[0].
        String country = null;
        String english = null;
        
        // Check for exact match and country match
        for (int i = 0; i < codes.length; i++)
        {
            String code = codes[i];
            if (MRIUtil.isValidLanguageCode(code))
            {
                // Underscore form: "pt_BR" becomes Locale("pt", "BR").
                String[] c = code.split("_");
                Locale locale = new Locale(c[0]);
                if (c.length == 2)
                {
                    locale = new Locale(c[0], c[1]);
                }
                else if ((c.length == 1) && (code.startsWith("zh-")))
                {
                    // Chinese codes without an underscore are split on a hyphen instead, so
                    // "zh-TW" becomes Locale("zh", "TW").
                    c = code.split("-");
                    locale = new Locale(c[0], c[1]);
                }
                
                if (locale.equals(Locale.getDefault()))
                {
                    // An exact match returns at once, ahead of any earlier language or English
                    // match.
                    return code;
                }
                else if (locale.getLanguage().equals(Locale.getDefault().getLanguage()))
                {
                    // A later code overwrites an earlier one, so the last same-language code in
                    // the array wins.
                    country = code;
                }
                
                if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
                {
                    // This also overwrites, so the last English code wins. When the default
                    // language is English, this holds the same code as country.
                    english = code;
                }
            }
        }
        
        // Check for country match
        if (country != null)
        {
            LogUtil.info("Found country match: " + country);
            return country;
        }
        
        // Check for English match
        if (english != null)
        {
            LogUtil.info("Found English match: " + english);
            return english;
        }
        
        // Assume first in list
        LogUtil.info("No match found, using first in list as default.");
        // codes must be non-empty. This entry is returned even if it failed isValidLanguageCode.
        return codes[0];
    }
}
