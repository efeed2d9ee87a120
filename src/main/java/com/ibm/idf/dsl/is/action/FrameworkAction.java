package com.ibm.idf.dsl.is.action;

import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.ibm.idf.dsl.is.util.ProductUtil;
import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.Progress;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.file.GenericFileService;
import com.installshield.wizard.service.jvm.JVMService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>FrameworkAction</code> installs the framework and registers the
 * product with it. If multiple products use the same framework instance,
 * then only the last product that is uninstalled will do a full removal of
 * the instance.
 */
public class FrameworkAction extends ProductAction
{
	/**
	 * Framework size in bytes, shared by every instance. Only init sets it, and LoadAction calls
	 * init only for the install task, so for other tasks getRequiredBytes adds whatever value was
	 * left here, 0 if init never ran.
	 */
	public static long size = 0;

	public static final String JVM = "jvm"; //$NON-NLS-1$

	/**
	 * Initialization for this action. This is required so that the size
	 * variable can be initialized.
	 * 
	 * @param wizard -
	 *            reference to the running wizard.
	 */
	public static void init(WizardBean wizard)
	{
		String sourceEclipse = wizard.resolveString(Variables.LOCATION_ECLIPSE);
		// The size is measured on the framework source, not the target, because the target does
		// not exist yet during install.
		size = FileUtil.getSize(new File(sourceEclipse));
	}

	/**
	 * This method adds the size of the framework source to the required bytes
	 * for the installed framework location.
	 */
	public RequiredBytesTable getRequiredBytes() throws ProductException
	{
		try {
			// add those we add
			RequiredBytesTable requiredTable = super.getRequiredBytes();

			// the service to get at the installed eclipse location
			String installedEclipse = getServices().resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
			File installedEclipseF = new File(installedEclipse);
			// The whole framework size is charged to the installed framework path. For example, a
			// 150000000-byte source adds 150000000 bytes to the entry for that path, on top of
			// what the superclass reported.
			requiredTable.addBytes(installedEclipseF.getPath(), size);
			LogUtil.info("Required size: " + requiredTable.getTotalBytes()); //$NON-NLS-1$
			return requiredTable;
		} catch (Exception e) {
			LogUtil.error("Cannot determine the framework's size", e); //$NON-NLS-1$
			Log.error("Cannot determine the framework's size", e);
			// Every failure in this class is reported as ProductException 601, so the code alone
			// does not tell the failing step.
			throw new ProductException(601, e);
		}
	}

	/**
	 * This method installs the framework onto the user's computer when the
	 * wizard task is install, then enables the combined features if the
	 * framework is already in use, sets the server port if none is set,
	 * registers the product and adds an auto start entry.
	 */
	public void install(ProductActionSupport support) throws ProductException
	{
		try {
			LogUtil.info("--- FRAMEWORK CONFIGURATION ---");
			Log.info("--- FRAMEWORK CONFIGURATION ---");
			// services required
			ISDatabase isdatabase = getServices().getISDatabase();
			// wizard task
			String task = isdatabase.getVariableValue(Variables.RT_TASK);
			LogUtil.info("Wizard task: " + task); //$NON-NLS-1$
			// the target location of the framework
			String installedEclipse = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
			LogUtil.info("Framework location: " + installedEclipse); //$NON-NLS-1$
			Log.info("Framework location: " + installedEclipse);
			// load the bundle of the wizard to access language specific strings
			String bundleName = isdatabase.getVariableValue(Variables.WIZARD_MRI);
			// operation state
			MutableOperationState operationState = support.getOperationState();
			// progress for tracking progress updates to the progress bar
			Progress progress = operationState.getProgress();
			// updates to the progress bar
			operationState.setPercentComplete(progress.getPercentComplete() + 1);
			progress.setStatusDescription(LocalizedStringResolver.resolve(bundleName, "PLEASE_WAIT_DOTS")); //$NON-NLS-1$
			// stop the instance
			FrameworkUtil.stopServer(installedEclipse);
			// update the progress status
			operationState.setPercentComplete(progress.getPercentComplete() + 1);

			// the framework will only be installed if we are in install. it
			// could be update or add and remove.
			if (task.equalsIgnoreCase(Variables.RT_TASK_INSTALL)) {
				GenericFileService fileService = (GenericFileService) getServices().getService("fileService");
				// the framework source
				String eclipseLocation = resolveString(Variables.LOCATION_ECLIPSE);
				LogUtil.info("Framework source: " + eclipseLocation); //$NON-NLS-1$
				// this is a product id, so it is not translated.
				String productId = isdatabase.getVariableValue(Variables.PRODUCT_ID);
				LogUtil.info("Product ID: " + productId);
				// replace regardless, copy will merge
				fileService.copyDirectory(eclipseLocation, installedEclipse, true, true);
				// Access rights are set right after the copy and before the port, feature and
				// registration steps below write into the instance.
				FrameworkUtil.setFullAccess(installedEclipse, fileService);
				FrameworkUtil.setWriteAccess(installedEclipse, fileService);
				LogUtil.info("Installed framework: " + installedEclipse);
				Log.info("Installed framework: " + installedEclipse);
				// update the progress status
				operationState.setPercentComplete(progress.getPercentComplete() + 1);
				// get the JVM path
				String jvmLocation = resolveJvmPath();
				// This is checked before this product is registered below, so it does not count
				// the product being installed.
				if (FrameworkUtil.isFrameworkInUse(installedEclipse)) {
					String combinedFeatures = getServices().getISDatabase().getVariableValue("combined_feature");
					// A missing or blank combined_feature value skips the feature update.
					if (combinedFeatures != null && !"".equals(combinedFeatures.trim())) { //$NON-NLS-1$
						FrameworkUtil.updateFeatures(installedEclipse, jvmLocation, combinedFeatures, "enable");
					}
				}
				// set the server port
				if (FrameworkUtil.getServerPort(installedEclipse) == -1) {
					FrameworkUtil.setServerPort(fileService, installedEclipse, FrameworkUtil.findOpenPort());
				}
				// update the progress status
				operationState.setPercentComplete(progress.getPercentComplete() + 1);
				// store the associated product
				FrameworkUtil.registerProduct(installedEclipse, productId);
				// update the progress status
				operationState.setPercentComplete(progress.getPercentComplete() + 1);
				// add an auto start entry
				ProductUtil.addAutoStartEntry(installedEclipse, productId, this);
				// update the progress status
				operationState.setPercentComplete(progress.getPercentComplete() + 1);
			}
		} catch (Exception e) {
			LogUtil.error("Error configuring framework", e); //$NON-NLS-1$
			Log.error("Error configuring framework", e);
			throw new ProductException(601, "Error configuring framework", e);
		}

	}

	/**
	 * When uninstalling a product, the product is unregistered. If no other
	 * product uses the instance, the entire instance is removed. Otherwise the
	 * combined features are disabled unless the multi product flag is set, and
	 * the server is restarted.
	 */
	public void uninstall(ProductActionSupport support) throws ProductException
	{
		try {
			// services required
			ISDatabase isdatabase = getServices().getISDatabase();
			// wizard task
			String task = isdatabase.getVariableValue(Variables.RT_TASK);
			// Any other task returns without touching RT_STATUS.
			if (!task.equalsIgnoreCase(Variables.RT_TASK_UNINSTALL)) {
				LogUtil.warning("Exiting uninstall, the task is not uninstall: " + task); //$NON-NLS-1$
				return;
			}
			LogUtil.info("--- FRAMEWORK CONFIGURATION ---"); //$NON-NLS-1$
			Log.info("--- FRAMEWORK CONFIGURATION ---");
			// the target location of the framework
			String installedEclipse = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
			LogUtil.info("Framework location: " + installedEclipse); //$NON-NLS-1$
			Log.info("Framework location: " + installedEclipse);
			// this is a product id, so it is not translated.
			String productId = isdatabase.getVariableValue(Variables.PRODUCT_ID);
			LogUtil.info("Product ID:  " + productId); //$NON-NLS-1$
			// operation state
			MutableOperationState operationState = support.getOperationState();
			// progress for tracking progress updates to the progress bar
			Progress progress = operationState.getProgress();
			// updates to the progress bar
			operationState.setPercentComplete(progress.getPercentComplete() + 1);
			// unhook the product
			FrameworkUtil.unregisterProduct(installedEclipse, productId);
			// update the progress status
			operationState.setPercentComplete(progress.getPercentComplete() + 1);

			// if the framework is not in use, completely uninstall the
			// framework
			if (!FrameworkUtil.isFrameworkInUse(installedEclipse)) {
				// remove the auto start entry
				ProductUtil.removeAutoStartEntry(installedEclipse, productId, this);
				// update the progress status
				operationState.setPercentComplete(progress.getPercentComplete() + 1);
				// uninstall the framework
				uninstallFramework(installedEclipse);
				// update the progress status
				operationState.setPercentComplete(progress.getPercentComplete() + 1);
			} else {
				// if the multi product flag is not turned on, we need to run
				// the update manager to perform the uninstall of the feature
				if (!FrameworkUtil.isMultiProductInUse(installedEclipse)) {
					// get the JVM path
					String jvmLocation = resolveJvmPath();
					// get the list of features for uninstall
					String combinedFeatures = getServices().getISDatabase().getVariableValue("combined_feature");
					// update the update manager for the removal of features
					if (combinedFeatures != null && !"".equals(combinedFeatures.trim())) { //$NON-NLS-1$
						FrameworkUtil.updateFeatures(installedEclipse, jvmLocation, combinedFeatures, "disable");
					}
				}
				// restart server
				FrameworkUtil.startServer(installedEclipse);
				LogUtil.info("Framework will not be uninstalled, other products are utilizing this instance."); //$NON-NLS-1$
				Log.info("Framework will not be uninstalled, other products are utilizing this instance.");
			}
			// RT_STATUS is set only when every step above succeeded.
			isdatabase.setVariableValue(Variables.RT_STATUS, "ok");
			LogUtil.info("Set runtime status equal to ok."); //$NON-NLS-1$
		} catch (Exception e) {
			LogUtil.error("Error configuring framework.", e); //$NON-NLS-1$
			Log.error("Error configuring framework.", e);
			throw new ProductException(601, "Error configuring framework.", e);
		}
	}

	/**
	 * Deletes only the entries directly under the framework root. The root itself and a top-level
	 * folder named workspace, in any letter case, are kept. A file or folder whose delete returns
	 * non-zero is only collected for the warning below and is not retried here. A folder whose
	 * delete throws is scheduled for deletion on exit instead.
	 */
	public void uninstallFramework(String installedEclipse) throws Exception
	{
		try {
			GenericFileService fileService = (GenericFileService) getServices().getService("fileService");
			// delete the framework
			File framework = new File(installedEclipse);
			File eclipseFile = new File(framework, ".eclipseproduct"); //$NON-NLS-1$
			// The marker file must exist before anything is deleted, so a location that is not a
			// framework root is never emptied. It also makes the root a directory, so listFiles
			// below has a directory to list.
			if (!eclipseFile.exists()) {
				throw new Exception("Required file does not exist:  " + eclipseFile.getPath());
			}
			// delete the root files
			boolean deferredDeletions = false;
			List files = new ArrayList();
			File[] frameworkFiles = framework.listFiles();
			for (int i = 0; i < frameworkFiles.length; i++) {
				File file = frameworkFiles[i];
				if (file.isFile()) {
					int result = fileService.deleteFile(file.getPath());
					if (result != 0) {
						deferredDeletions = true;
						files.add(file);
					}
				} else if (!file.getName().equalsIgnoreCase("workspace")) { //$NON-NLS-1$
					// dont delete workspace
					try {
						int result = fileService.deleteDirectory(file.getPath(), false, true);
						if (result != 0) {
							deferredDeletions = true;
							files.add(file);
						}
					} catch (Exception e) {
						// just issue with accessing the folder, to be
						// recursive on delete on exit
						LogUtil.info("Error deleting folder, deleting on exit: " + file.getPath()); //$NON-NLS-1$
						// Only a thrown exception reaches this path. A non-zero result is handled
						// above without scheduling a deletion on exit.
						FileUtil.deleteDirOnExit(file);
					}
				}
			}
			if (deferredDeletions) {
				LogUtil.warning("Deletion of files deffered: " + files); //$NON-NLS-1$
				Log.warning("Deletion of files deffered: " + files);
			}
			LogUtil.info("Uninstalled framework files: " + framework.getPath()); //$NON-NLS-1$
			Log.info("Uninstalled framework files: " + framework.getPath());
		} catch (Exception e) {
			LogUtil.error("Error uninstalling framework", e); //$NON-NLS-1$
			Log.error("Error uninstalling framework", e);
			throw e;
		}
	}

	/**
	 * Retrieve the JVM location. If it is not stored in the database yet, it
	 * is retrieved from the jvmService.
	 * 
	 * @return String The product JVM location.
	 * @throws Exception .
	 */
	private String resolveJvmPath() throws Exception
	{
		// get the JVM path
		String jvmPath = getServices().getISDatabase().getVariableValue(Variables.JAVA_LOCATION);
		// not defined yet, need the wizard's jvm path
		if (jvmPath == null || "".equals(jvmPath.trim())) { //$NON-NLS-1$
			try {
				// use the service instead
				JVMService jvmService = (JVMService) getService("jvmService");
				// The JVM constant is the key under which the jvm service is asked for the JVM
				// home.
				jvmPath = jvmService.getJVMHome(JVM);
				if (jvmPath == null) {
					throw new Exception("JVM Path is null");
				}
			} catch (Exception e) {
				LogUtil.error("JVM resolution failed.", e); //$NON-NLS-1$
				Log.error("JVM resolution failed.", e);
				throw e;
			}
		}
		File file = new File(jvmPath);
		File jreFolder = new File(file, "jre"); //$NON-NLS-1$
		// A jre subfolder is preferred when present. For example, /opt/java becomes /opt/java/jre
		// if /opt/java/jre exists; otherwise the path is kept as is.
		if (jreFolder.exists()) {
			LogUtil.info("JRE folder exists: " + jreFolder.getPath()); //$NON-NLS-1$
			jvmPath = jreFolder.getPath();
		}
		// The adjusted path is written back, so later calls read it from the database and skip the
		// jvm service.
		getServices().getISDatabase().setVariableValue(Variables.JAVA_LOCATION, jvmPath);
		LogUtil.info("Resolved JVM location: " + jvmPath); //$NON-NLS-1$
		return jvmPath;
	}

}
