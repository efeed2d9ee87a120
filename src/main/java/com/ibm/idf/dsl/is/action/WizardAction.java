/*
 * Sets up product files when the wizard installs and removes them when it uninstalls, using task,
 * product and location variables read from the installer database. install compares the runtime
 * task with the install task, and only on a match does it create the local help and website
 * shortcuts, copy the configuration folder and setup archive, move or delete the startup command
 * file, and register an uninstall entry. After that branch, whatever the task, it removes the
 * uninstallers from the product location. uninstall returns at once unless the task is uninstall,
 * then calls deleteProductFiles and removes the registry entry. Both methods turn any exception
 * into a ProductException with code 601.
 */
package com.ibm.idf.dsl.is.action;

import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.ibm.idf.dsl.is.util.ProductUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;
import com.installshield.wizard.service.file.GenericFileService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an installation and uninstallation (product) action for the wizard
 * framework.
 * <p>
 * Install:
 * <ul>
 * <li>create the local product shortcut
 * <li>copying the configuration files from the install source
 * <li>copying the setup archive from the install source
 * <li>move or delete the uninstaller startup files
 * </ul>
 * 
 * Uninstall:
 * <ul>
 * <li>deleting all product files
 * <li>deleting the registry information
 * </ul>
 *  
 */
public class WizardAction extends ProductAction {
    
    /**
     * During installation it performs the following actions.
     * 
     * @param p_ProductActionSupport ProductActionSupport
     * @exception ProductException
     */
    public void install(ProductActionSupport p_ProductActionSupport) 
            throws ProductException {
        
        // Every step sits inside one try, so any exception stops the remaining steps and leaves
        // through the catch below. That includes the NullPointerException that equalsIgnoreCase
        // would throw if the task variable came back null.
        try {
            LogUtil.info("--- PRODUCT FILES CONFIGURATION ---");
            Log.info("--- PRODUCT FILES CONFIGURATION ---");
            // Task, product ID, name and website come straight from the database as stored values;
            // location variables go through resolveString instead.
            ISDatabase database = getServices().getISDatabase();
            // The Eclipse location is resolved for every task but is read only in the install
            // branch, where it is used to look up the server port.
            String eclipseLocation = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
            String task = database.getVariableValue(Variables.RT_TASK);
            LogUtil.info("Task: " + task);
            
            String productId = database.getVariableValue(Variables.PRODUCT_ID);
            LogUtil.info("Product ID: " + productId);
            
            // The comparison ignores case. Any other task, such as update, skips the whole branch
            // and goes straight to the uninstaller removal below.
            if ( task.equalsIgnoreCase(Variables.RT_TASK_INSTALL )) {
                String wizardLocation = resolveString(Variables.LOCATION_INSTALLED_PRODUCT);
                LogUtil.info("Wizard location:  " + wizardLocation);
                Log.info("Wizard location:  " + wizardLocation);
                
                String productNameVersion = database.getVariableValue(Variables.PRODUCT_NAME_VERSION);
                LogUtil.info("Product name: " + productNameVersion);
                
                // The path ends with a separator; for example, wizardLocation "/opt/w" gives
                // "/opt/w/uninstall/". It is only logged here and is used later by
                // registryAddUninstall.
                String uninstallerLocation = wizardLocation + File.separator + "uninstall" + File.separator;
                LogUtil.info("Uninstaller Location: " + uninstallerLocation);
                // The port is read from the installed Eclipse location, so the local help shortcut
                // points at the port the framework server uses.
                int port = FrameworkUtil.getServerPort(eclipseLocation);
                
                /** add shortcut for local help, fw server can change the port */
                ProductUtil.createLocalShortcut(wizardLocation, port, null);
                
                /** add internet shortcut to the product website */
                String url = getServices().getISDatabase().getVariableValue(Variables.PRODUCT_WEBSITE);
                // The website value is passed on as read, with no check.
                ProductUtil.createInternetShortcut(wizardLocation, url);
                
                /** copy the configuration files */
                String fromDir = resolveString(Variables.LOCATION_CONFIG);
                String toLocation = resolveString(Variables.LOCATION_INSTALLED_CONFIG);
                GenericFileService genericFileService = (GenericFileService) getServices().getService("fileService");
                // The configuration folder is copied from the install source to its installed
                // location. If the copy throws, the setup archive, startup file and registry steps
                // do not run.
                genericFileService.copyDirectory(fromDir, toLocation, true, true);
                LogUtil.info("Created the wizard configuration folder: " + toLocation);
                Log.info("Created the wizard configuration folder: " + toLocation);
                
                /** copy the setup file */
                fromDir = resolveString(Variables.LOCATION_SETUP_FILE);
                toLocation = resolveString(Variables.LOCATION_INSTALLED_SETUP_FILE);
                // fromDir and toLocation are reused here, and for this step they hold file paths
                // rather than folders.
                genericFileService.copyFile(fromDir, toLocation, true);
                LogUtil.info("Created setup archive for wizards: " + toLocation);
                Log.info("Created setup archive for wizards: " + toLocation);
                
                /** when user doesn't uninstall this wizard, then for in-place uninstall
                 *  the last startup java command has to be used, so store the command in the
                 *  uninstall folder.    
                 */
                String fromFile = resolveString(Variables.LOCATION_INSTALLED_STARTCMD_FILE);
                String toFile = resolveString(Variables.LOCATION_UNINSTALL_STARTCMD_FILE);
                
                // startCmdFile is used only to log whether the source exists; the move or delete
                // below runs either way.
                File startCmdFile = new File(fromFile);
                LogUtil.info("FR: " + fromFile + "  " +  startCmdFile.exists());
                LogUtil.info("TO: " + toFile);
                
                // The OS is detected by substring. For example, "Windows 10" upper-cases to
                // "WINDOWS 10", which contains "WINDOW", so the file is moved into the uninstall
                // folder; on other systems it is deleted.
                if ( System.getProperty("os.name").toUpperCase().indexOf("WINDOW") > -1) {
                    // The parent folders of the target are created first, so the move has a
                    // directory to land in.
                    new File(toFile).getParentFile().mkdirs();
                    
                    genericFileService.moveFile(fromFile, toFile, true);
                }
                else {
                    genericFileService.deleteFile(fromFile);
                }
                
                /** register the uninstaller in windows add/remove programs*/
                ProductUtil.registryAddUninstall(productId, productNameVersion, uninstallerLocation, this );
            }
            
            /** remove the uninstallers from the product location */
            String wizardLocation = resolveString(Variables.LOCATION_INSTALLED_PRODUCT);
            // This runs after the task branch for every task. The location is resolved again
            // because the earlier variable is scoped to that branch.
            ProductUtil.removeUninstallers(getServices(), wizardLocation);
        }
        catch (Exception ex) {
            LogUtil.error("Error configuring product files.", ex);
            Log.error("Error configuring product files.", ex);
            
            // The original exception is kept as the cause, so the real failure reaches the caller.
            throw new ProductException(601, "Error configuring product files", ex);
        }
    }
    
    /**
     * During uninstallation it performs the following actions.
     * 
     * @param p_ProductActionSupport ProductActionSupport
     * @exception ProductException
     */
    public void uninstall(ProductActionSupport p_ProductActionSupport) 
            throws ProductException {
        try {
            /** exit if the task is not uninstall */
            ISDatabase database = getServices().getISDatabase();
            String task = database.getVariableValue(Variables.RT_TASK);
            // Any task other than uninstall ends the method quietly, without deleting anything and
            // without an error.
            if ( !task.equalsIgnoreCase( Variables.RT_TASK_UNINSTALL ) ) {
                LogUtil.warning("Exiting uninstall, the task is not uninstall: " + task);
                return;
            }
            LogUtil.info("--- Uninstalling Product Files ---");
            Log.info("--- Uninstalling Product Files ---");
            
            String productId = database.getVariableValue(Variables.PRODUCT_ID);
            LogUtil.info("Product ID: " + productId);
            
            // This is the same location variable that install uses, so uninstall deletes the
            // folder that install populated.
            String productLocation = resolveString(Variables.LOCATION_INSTALLED_PRODUCT);
            LogUtil.info("Product location:  " + productLocation);
            
            /** remove the product files */
            deleteProductFiles(productLocation);
            
            /** remove the registry information */
            ProductUtil.registryRemoveUninstall(productId, this);
        }
        catch (Exception ex) {
            LogUtil.error("Error configuring product files.", ex);
            Log.error("Error configuring product files.", ex);
            
            throw new ProductException(601, "Error configuring product files", ex);
        }
    }
    
    

    /**
     * Delete the product files.
     * 
     * @param productLocation the product location 
     * @exception Exception
     */
    protected void deleteProductFiles(String productLocation) throws Exception {
        // Only the direct children of the product folder are handled here. Files and directories
        // that fail to delete are collected and logged as a warning, not thrown.
        try {
            GenericFileService genericFileService = (GenericFileService) getServices().getService("fileService");
            
            File productDir = new File(productLocation);
            // The product folder must contain infocenter_local.url; if it does not, the method
            // throws before deleting anything, so a wrong path empties no folder. Because the file
            // exists inside productDir, productDir is a directory when listFiles runs.
            File checkedFile = new File(productDir, "infocenter_local.url");
            if ( !checkedFile.exists() ) {
                throw new Exception("Required file does not exist: " + checkedFile.getPath());
            }
            
            boolean deferDeletion=false;
            List deferredProductDirs = new ArrayList();
            
            File[] productFiles = productDir.listFiles();
            for (int f = 0; f < productFiles.length; f++) {
                File file = productFiles[f];
                if ( file.isFile() ) {
                    // A non-zero return from deleteFile counts as a failure. The file is recorded
                    // and the loop goes on to the next entry.
                    if (genericFileService.deleteFile(file.getPath()) != 0) {
                        deferredProductDirs.add(file);
                        deferDeletion = true;
                    }
                    else {
                        continue;
                    }
                }
                else {
                    /** the logs and uninstall folders are not deleted here */
                    if ( file.getName().equalsIgnoreCase("logs") || 
                         file.getName().equalsIgnoreCase("uninstall") ){
                        // The logs and uninstall folders are skipped in this loop and stay on disk
                        // after it.
                        continue;
                    }
                    
                    // Each subdirectory is removed with a single deleteDirectory call, which
                    // handles its contents; a non-zero result is recorded in the same way as a
                    // failed file.
                    int result = genericFileService.deleteDirectory(file.getPath(), false, true );
                    if (result != 0) {
                        deferredProductDirs.add(file);
                        deferDeletion = true;
                    }
                }
            }
            
            // Failed deletions only produce this warning. The method still logs success and
            // returns normally.
            if ( deferDeletion ) {
                LogUtil.warning("Deletion of files deferred: " + deferredProductDirs);
                Log.warning("Deletion of files deferred: " + deferredProductDirs);
            }
            
            LogUtil.info("Uninstalled product files: " + productDir.getPath());
            Log.info("Uninstalled product files: " + productDir.getPath());
        }
        catch (Exception ex) {
            LogUtil.error("Error deleting product files: " + productLocation, ex);
            Log.error("Error deleting product files: " + productLocation, ex);
            // The exception is rethrown after logging, so uninstall wraps it into its
            // ProductException 601.
            throw ex;
        }
    }
    
}
