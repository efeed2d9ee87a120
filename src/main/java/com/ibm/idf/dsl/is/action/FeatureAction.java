/*
 * Installs, updates, adds/removes and uninstalls the features held in the shared featureStates
 * list, working through the InstallShield product action lifecycle. install reads the wizard task
 * from the installer database and dispatches to taskInstall, taskUpdate or taskAddRemove. Each
 * task walks featureStates and hands features to the static localSite. install then starts the
 * server, polls until it stays up, and only then writes the success status that uninstall relies
 * on. remoteSite, localSite and featureStates are static, so every instance and subclass shares
 * them. install and uninstall rebuild localSite before any task method uses it.
 */
package com.ibm.idf.dsl.is.action;

import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.LocalSite;
import com.ibm.idf.dsl.MediaFeature;
import com.ibm.idf.dsl.MediaSite;
import com.ibm.idf.dsl.Plugin;
import com.ibm.idf.dsl.RemoteSite;
import com.ibm.idf.dsl.Site;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.ibm.idf.dsl.is.util.ScriptUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.RequiredBytesTable;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.UserInputRequest;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.jvm.JVMService;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * The static fields are shared by every instance, including the AS400 subclass. featureStates is
 * expected to hold FeatureState objects, since every loop casts its entries to that type.
 */
public class FeatureAction extends ProductAction
{
	public static final String     JVM                  = "jvm";
	public static final String     BEANID               = "featureAction";

	// Global objects
	public static RemoteSite                            remoteSite                = null;
	public static LocalSite                             localSite                 = null;
	public static Vector                                featureStates             = new Vector();
	/**
	 * Baseline index size in bytes, 0x5000000 = 83,886,080, always added by estimateDataSize on
	 * top of the scaled plugin sizes.
	 */
	public static int                                   minsize                   = 0x5000000;                                    // 80mb
	/**
	 * Fraction of each plugin's install size that estimateDataSize reserves for index data.
	 */
	public static float                                 coefficient               = 1 / 7f;

	/**
	 * Ceiling for the indexing progress bar; updateProgress re-randomises it to 85–90 each time
	 * the bar passes it.
	 */
	private int                                         progress_upper            = 85;
	protected String                                    mri                       = null;

	// //////////////////////
	// Core Actions //
	// //////////////////////
	public void build(ProductBuilderSupport builder)
	{
		// A failure here is logged as a warning and not rethrown, so the build goes on without the
		// packages or registry service.
		try
		{
			builder.putPackage("com.ibm.idf", true);
			builder.putPackage("org.xml.sax", true);
			builder.putPackage("com.ibm.as400", true);
			builder.putRequiredService("win32RegistryService");
		}
		catch (Exception ex)
		{
			builder.logEvent(this, "wrn", ex.getMessage());
			LogUtil.error(ex);
		}
	}

	// This method will take into consideration if there are any features already installed so
	// as not to allocate space for features already installed.
	private long estimateDataSize()
	{
		// Only features selected and not yet installed count. Each plugin's share is truncated to
		// a long as it is added. Example: one plugin of 70,000,000 bytes gives 10,000,000, plus
		// minsize gives 93,886,080.
		long totalFeatureSize = 0;
		for (int i = 0; i < featureStates.size(); i++)
		{
			FeatureState state = (FeatureState) featureStates.get(i);
			Feature feature = state.getFeature();
			if (state.isSelected() && !state.isInstalled())
			{
				// Resolve the total size to be installed being sure to NOT include the data storage in the calculation
				Plugin[] plugins = feature.getPlugins();
				for (int j = 0; j < plugins.length; j++)
				{
					totalFeatureSize += plugins[j].getInstallSize() * coefficient;
				}
			}
		}

		long totalDataSize = totalFeatureSize + minsize;
		LogUtil.info("estimated index size: " + totalDataSize);

		return totalDataSize;
	}

	// NON-Javadoc
	// @see com.installshield.product.ProductAction#getRequiredBytes()
	public RequiredBytesTable getRequiredBytes() throws ProductException
	{
		// Starts from the base table and adds to it, so whatever the superclass reports is kept.
		RequiredBytesTable requiredBytes = super.getRequiredBytes();
		String location = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
		String dataLoc = location + File.separator + "data" + File.separator;
		String featuresLoc = location + File.separator + "features" + File.separator;

		try
		{
			ISDatabase db = getServices().getISDatabase();
			// A null task throws here and ends up as ProductException 601 through the catch below.
			String task = db.getVariableValue(Variables.RT_TASK);

			// An uninstall needs no new space, so the table is returned as the superclass built
			// it.
			if (!task.equalsIgnoreCase(Variables.RT_TASK_UNINSTALL))
			{
				// Add disk space required for each feature needing installation
				for (int i = 0; i < featureStates.size(); i++)
				{
					FeatureState state = (FeatureState) featureStates.get(i);
					Feature feature = state.getFeature();
					if (state.isSelected() && !state.isInstalled())
					{
						// The space is booked per feature under its own folder, so each pending
						// feature is counted separately.
						requiredBytes.addBytes(featuresLoc + feature.key(), feature.installSize());

						// 1 MB added to ensure there is space for folder created after install
						requiredBytes.addBytes(featuresLoc, Variables.STATIC_MEGABYTE);
						LogUtil.info("Size Required: " + feature.getId() + requiredBytes.getTotalBytes());
					}
				}
				// Add disk space required for creating the data(index) directory
				requiredBytes.addBytes(dataLoc, estimateDataSize());
			}
			LogUtil.info("Size Required: " + requiredBytes.getTotalBytes());
			return requiredBytes;
		}
		catch (Exception ex)
		{
			LogUtil.error(ex);
			throw new ProductException(601, ex);
		}
	}

	public void install(ProductActionSupport support) throws ProductException
	{
		try
		{
			LogUtil.info("--- FEATURE CONFIGURATION ---");
			Log.info("--- FEATURE CONFIGURATION ---");

			ISDatabase db = getServices().getISDatabase();
			// These static LocalSite values are set before the LocalSite is built, so the new site
			// and later calls see this product's id and install path.
			LocalSite.PRODUCT_ID = db.getVariableValue(Variables.PRODUCT_ID);
			LocalSite.AIX_DEST_DIR = db.getVariableValue(Variables.PRODUCT_INSTALL_LOCATION);
			mri = db.getVariableValue(Variables.WIZARD_MRI);
			String location = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
			File eclipseHome = new File(location);
			localSite = new LocalSite(eclipseHome);

			MutableOperationState oState = support.getOperationState();


			// The sort runs before any task, so media features are installed in ascending disc
			// order and the user swaps discs as few times as possible.
			sortMedia(); // place in order of medianumber
			String task = db.getVariableValue(Variables.RT_TASK);
			LogUtil.info("Wizard Task: " + task);
			if (task.equalsIgnoreCase(Variables.RT_TASK_INSTALL))
			{
				taskInstall(oState);

			}
			else if (task.equalsIgnoreCase(Variables.RT_TASK_UPDATE))
			{
				taskUpdate(oState);

			}
			else if (task.equalsIgnoreCase(Variables.RT_TASK_ADDREMOVE))
			{
				taskAddRemove(oState);

			}
			else
			{
				LogUtil.warning("Installation task not recognized: " + task);
			}

			// The server is started for every task, even an unrecognised one, and even after a
			// task has marked the operation canceled.
			FrameworkUtil.startServer(location);
			boolean serverRunning = false;
			// wait until the server reports running twice, 5 seconds apart
			while (serverRunning == false)
			{
				// Cancellation is checked on each poll. A cancel set by taskInstall or
				// taskAddRemove ends install here, before RT_STATUS is written.
				if (oState.isCanceled())
				{
					LogUtil.warning("User canceled operation, exiting wizard.");
					Log.warning("User canceled operation, exiting wizard.");
					return;
				}
				// Each poll nudges the bar through the indexing branch of updateProgress, which
				// holds it below progress_upper.
				updateProgress(oState, "MESSAGE.INDEXING", null);
				// The server must answer twice, five seconds apart, so one brief positive check
				// does not end the wait.
				if (FrameworkUtil.isServerRunning(location))
				{
					Thread.sleep(5000);
					if (FrameworkUtil.isServerRunning(location))
					{
						serverRunning = true;
						updateProgress(oState, null, null);
					}
				}
			}

			// CRITICAL: Set runtime status which indicates success status to uninstall the product.
			db.setVariableValue(Variables.RT_STATUS, "ok");
			LogUtil.info("Set runtime status equal to ok.");
		}
		catch (Exception ex)
		{
			LogUtil.error("Error configuring features", ex);
			Log.error("Error configuring features", ex);
			throw new ProductException(601, "Error configuring features", ex);
		}
	}

	public void uninstall(ProductActionSupport support) throws ProductException
	{
		try
		{
			ISDatabase db = getServices().getISDatabase();
			LocalSite.PRODUCT_ID = db.getVariableValue(Variables.PRODUCT_ID);
			LocalSite.AIX_DEST_DIR = db.getVariableValue(Variables.PRODUCT_INSTALL_LOCATION);
			mri = db.getVariableValue(Variables.WIZARD_MRI);

			String task = db.getVariableValue(Variables.RT_TASK);
			// The uninstall step can run for other tasks too, so it does nothing unless the task
			// really is uninstall.
			if (!task.equalsIgnoreCase(Variables.RT_TASK_UNINSTALL))
			{
				LogUtil.warning("Exiting uninstall, the task is not uninstall: " + task);
				return; // STOP HERE
			}

			LogUtil.info("--- FEATURE CONFIGURATION ---");
			Log.info("--- FEATURE CONFIGURATION ---");

			String location = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
			File eclipseHome = new File(location);
			localSite = new LocalSite(eclipseHome);

			MutableOperationState oState = support.getOperationState();
			// The server is stopped before any feature files are removed.
			FrameworkUtil.stopServer(location);

			String statusKey = "STATUS_REMOVING";
			// Every feature in featureStates is removed, whether or not it is selected. Down-level
			// versions go first, then the feature itself.
			for (int i = 0; i < featureStates.size(); i++)
			{
				FeatureState state = (FeatureState) featureStates.get(i);
				LogUtil.info(state.toString());
				Feature feature = state.getFeature();

				this.updateProgress(oState, statusKey, feature.getLabel());
				localSite.uninstallDownlevelFeatures(feature); // this needs to be done because were uninstalling everything!
				localSite.uninstallFeature(feature);
			}
		}
		catch (Exception ex)
		{
			LogUtil.error("Error configuring features", ex);
			Log.error("Error configuring features", ex);
			throw new ProductException(601, "Error uninstalling features", ex);
		}
	}

	// //////////////////////
	// TASK-SPECIFICS //
	// //////////////////////
	protected void taskInstall(MutableOperationState oState) throws Exception
	{
		// A fresh install: each selected feature is installed with configuration scripts enabled,
		// and the launch scripts are written at the end.
		String statusKey = "STATUS_COPYING";
		for (int i = 0; i < featureStates.size(); i++)
		{
			FeatureState state = (FeatureState) featureStates.get(i);
			LogUtil.info(state.toString());

			Feature feature = state.getFeature();
			this.updateProgress(oState, statusKey, feature.getLabel());

			if (state.isSelected())
			{
				if (feature instanceof MediaFeature)
				{
					// A media feature is installed only after the disc in remoteSite matches it. A
					// cancel marks the operation canceled and skips the remaining features and the
					// script generation.
					if (!this.validateMedia((MediaSite) remoteSite, (MediaFeature) feature))
					{
						LogUtil.warning("User canceled operation, exiting wizard.");
						Log.warning("User canceled operation, exiting wizard.");
						oState.setCanceled(true);
						return;
					}
				}
				installFeature(feature, true);
			}
		}

		generateScripts(localSite);
	}

	/**
	 * An update installs selected features without configuration scripts, then removes their older
	 * versions. It does no media check.
	 */
	protected void taskUpdate(MutableOperationState oState) throws Exception
	{
		String statusKey = "STATUS_COPYING";
		for (int i = 0; i < featureStates.size(); i++)
		{
			FeatureState state = (FeatureState) featureStates.get(i);
			LogUtil.info(state.toString());

			Feature feature = state.getFeature();
			this.updateProgress(oState, statusKey, feature.getLabel());
			if (state.isSelected())
			{
				installFeature(feature, false);
				localSite.uninstallDownlevelFeatures(feature);
			}
		}

		generateScripts(localSite);
	}

	/**
	 * Add/remove installs only features newly selected and uninstalls only installed features that
	 * were deselected. Unchanged features are left alone, and no scripts are regenerated.
	 */
	protected void taskAddRemove(MutableOperationState oState) throws Exception
	{
		String statusKey = "STATUS_COPYING";
		for (int i = 0; i < featureStates.size(); i++)
		{
			FeatureState state = (FeatureState) featureStates.get(i);
			LogUtil.info(state.toString());

			Feature feature = state.getFeature();
			this.updateProgress(oState, statusKey, feature.getLabel());

			if (state.isInstalled() == false && state.isSelected())
			{
				// test for media validation
				if (feature instanceof MediaFeature)
				{
					if (!this.validateMedia((MediaSite) remoteSite, (MediaFeature) feature))
					{
						LogUtil.warning("User canceled operation, exiting wizard.");
						Log.warning("User canceled operation, exiting wizard.");
						oState.setCanceled(true);
						return;
					}
				}

				// install
				installFeature(feature, true);
			}
			else if (state.isInstalled() == true && state.isSelected() == false)
			{
				// uninstall
				localSite.uninstallDownlevelFeatures(feature);
				localSite.uninstallFeature(feature);
			}
		}
	}

	// //////////////////////
	// HELPERS & SUPPORTS //
	// //////////////////////
	protected void installFeature(Feature f, boolean enableConfigScripts) throws Exception
	{
		// The install is retried as long as the user chooses to reconnect after a lost connection.
		// Any other failure is rethrown at once.
		boolean retry = false;
		do
		{
			try
			{
				// Setting retry to false after success ends the loop, even when earlier rounds
				// failed.
				localSite.installFeature(f, enableConfigScripts);
				retry = false;
			}
			catch (Exception ex)
			{
				// if the server is still valid, then something else happened.
				if (RemoteSite.testConnection(Site.createURL(f.getUpdateSite() + "/" + "site.xml")))
				{
					LogUtil.warning("Connection is valid, another error occured.");
					throw ex;
				}
				// the server is no longer responding.

				LogUtil.error("The connection has been lost. Prompting user to try again.", ex);
				Log.error("The connection has been lost.", ex);

				String title = LocalizedStringResolver.resolve(mri, Variables.PRODUCT_NAME_VERSION);
				String message = LocalizedStringResolver.resolve(mri, "ERROR.CONNECTION_LOST");
				String yes = LocalizedStringResolver.resolve(mri, "YES");
				String no = LocalizedStringResolver.resolve(mri, "NO");
				String[] options = { yes, no };
				// A two-option yes/no prompt with no as the default choice.
				UserInputRequest uiRequest = new UserInputRequest(title, message, 2, options, no);

				String result = (String) getServices().userInputRequested(uiRequest).getResponse();
				// Choosing no rethrows the original exception, which install wraps as
				// ProductException 601.
				if (result == no)
				{ // user wants to cancel
					LogUtil.info("User does not want to try again. Throwing exception.");
					throw ex; // cancel the deployment process
				}
				LogUtil.info("User wants to try connecting again.");
				retry = true;
			}
		}
		while (retry);
	}

	protected void updateProgress(MutableOperationState oState, String status, String detail) throws Exception
	{
		// With a null status the detail shown is empty; install uses this once the server is
		// confirmed running.
		String statusDetail = "";
		if (status != null)
		{
			String[] inserts = { detail };
			statusDetail = LocalizedStringResolver.resolve(mri, status, inserts);
		}

		int currentStatus;
		// While indexing, the bar creeps up by 1 but falls back by 5–10 whenever it passes
		// progress_upper. Example: at 85 with the ceiling at 85, 86 becomes 76–81, and the ceiling
		// moves to 85–90.
		if (status != null && status.equals("MESSAGE.INDEXING"))
		{
			currentStatus = oState.getProgress().getPercentComplete() + 1;
			if (currentStatus > progress_upper)
			{
				Random r = new Random();
				currentStatus = currentStatus - 5 - r.nextInt(6);// minus from 5 to 10
				progress_upper = 85 + r.nextInt(6);// upper from 85 to 90
			}
			LogUtil.info("Progress bar pending when building indexes :" + currentStatus + new Date());
		}
		else
		{
			// Normal steps add 2, capped at 97, so the bar never reads complete before the action
			// finishes. Example: 96 becomes 98, then is clamped to 97.
			currentStatus = oState.getProgress().getPercentComplete() + 2;
			if (currentStatus > 97)
			{
				currentStatus = 97;
			}
			LogUtil.info("Progress increases normally :" + currentStatus);
		}
		oState.setPercentComplete(currentStatus);
		oState.setStatusDetail("     " + statusDetail);
		LogUtil.info("Progress[" + currentStatus + "] :" + statusDetail);
	}

	protected void generateScripts(LocalSite site) throws Exception
	{
		// modify the customization with any additional variables.
		ISDatabase db = getServices().getISDatabase();
		String primaryPlugin = db.getVariableValue(Variables.PRODUCT_PRIMARY_PLUGIN);
		// The customization file comes from the highest-version copy of the primary plugin, as
		// plugins/<plugin>/<customization ini>.
		String plugin = site.getLargestVersionPlugin(primaryPlugin);
		String pluginCustomization = "plugins/" + plugin + "/" + Variables.STATIC_CUSTOMIZATION_INI;
		LogUtil.info("Customization Plugin: " + pluginCustomization);

		// generate script files.
		String eclipseHome = site.getLocation().getPath();
		String jvmLocation = resolveJvmPath();

		// The startup, shutdown and pre-install scripts all use the same Eclipse home and resolved
		// JVM path.
		ScriptUtil script = new ScriptUtil(eclipseHome, jvmLocation);
		script.setPlugincustomization(pluginCustomization);
		script.writeStartupScript();
		script.writeShutdownScript();
		script.writePreInstallScript();
	}

	protected boolean validateMedia(MediaSite mSite, MediaFeature mFeature) throws Exception
	{
		LogUtil.info("Media(" + mSite.getMediaId() + ") FeatureMedia(" + mFeature.getMediaId() + ")");
		// A null disc id on the site counts as a mismatch, so the prompts are shown.
		if (mSite.getMediaId() == null || !mSite.getMediaId().equals(mFeature.getMediaId()))
		{
			ISDatabase db = getServices().getISDatabase();
			String product = db.getVariableValue(Variables.PRODUCT_NAME_VERSION);
			String wizardMRI = db.getVariableValue(Variables.WIZARD_MRI);
			String message = null;
			String errorMessage = null;

			String ok = LocalizedStringResolver.resolve(wizardMRI, "OK");
			String cancel = LocalizedStringResolver.resolve(wizardMRI, "CANCEL");
			String[] options = { ok, cancel };

			String[] inserts = { product, mFeature.getMediaNumber() };
			// The media type picks CD or DVD wording. An id ending in "0" uses the prompt without
			// a disc number, any other id the numbered prompt. Both get the product name and media
			// number as inserts.
			if (mFeature.getMediaType().equals("cd"))
			{
				if (mFeature.getId().endsWith("0"))
				{
					message = LocalizedStringResolver.resolve(wizardMRI, "MESSAGE.INSERT_CD", inserts);
					errorMessage = LocalizedStringResolver.resolve(wizardMRI, "ERROR.FIND_CD", inserts);
				}
				else
				{
					message = LocalizedStringResolver.resolve(wizardMRI, "MESSAGE.INSERT_CD_NUMBER", inserts);
					errorMessage = LocalizedStringResolver.resolve(wizardMRI, "ERROR.FIND_CD_NUMBER", inserts);
				}
			}
			else
			{ // data disk
				if (mFeature.getId().endsWith("0"))
				{
					message = LocalizedStringResolver.resolve(wizardMRI, "MESSAGE.INSERT_DVD", inserts);
					errorMessage = LocalizedStringResolver.resolve(wizardMRI, "ERROR.FIND_DVD", inserts);
				}
				else
				{
					message = LocalizedStringResolver.resolve(wizardMRI, "MESSAGE.INSERT_DVD_NUMBER", inserts);
					errorMessage = LocalizedStringResolver.resolve(wizardMRI, "ERROR.FIND_DVD_NUMBER", inserts);
				}
			}
			// The insert-disc message is shown once; after that the loop repeats the error prompt.
			getServices().displayUserMessage(product, message, 1);

			// ask user to reinsert correct disk
			while (mSite.getMediaId() == null || !mSite.getMediaId().equals(mFeature.getMediaId()))
			{
				UserInputRequest uiRequest = new UserInputRequest(product, errorMessage, 4, options, ok);
				String result = (String) getServices().userInputRequested(uiRequest).getResponse();
				if (result == cancel)
				{
					LogUtil.info("User cancelled.");
					Log.info("User cancelled the wizard.");
					return false;
				}
			}
		}
		return true;
	}

	public void sortMedia()
	{
		// An empty list is left as it is.
		if (featureStates.size() == 0)
		{
			return;
		}

		// Insertion sort into a new list. Non-media features keep their arrival order at the end.
		// A media feature goes before the first media entry with a larger number, so equal numbers
		// keep their order. Example: discs 2, 1, non-media, 1 become 1, 1, 2, non-media.
		Vector states = new Vector();
		for (int i = 0; i < featureStates.size(); i++)
		{
			FeatureState currState = (FeatureState) featureStates.get(i);
			Feature currF = currState.getFeature();
			if (!(currF instanceof MediaFeature))
			{
				states.add(currState);
				continue;
			}

			MediaFeature currMediaF = (MediaFeature) currF;
			boolean inserted = false;
			Integer currNum = new Integer(currMediaF.getMediaNumber());
			for (int j = 0; j < states.size(); j++)
			{
				Feature otherF = ((FeatureState) states.get(j)).getFeature();
				if (!(otherF instanceof MediaFeature))
				{
					continue;
				}

				MediaFeature otherMediaF = (MediaFeature) otherF;
				Integer otherNum = new Integer(otherMediaF.getMediaNumber());
				if (currNum.intValue() < otherNum.intValue())
				{
					states.add(j, currState);
					// Setting j past the end stops the scan after one insert, so the state is not
					// inserted twice.
					j = states.size(); // break out of loop
					inserted = true;
				}
			}
			if (!inserted) // add to end of list
			{
				states.add(currState);
			}
		}
		// The static list is replaced, not modified, so every later reader sees the sorted order.
		featureStates = states;
	}

	private String resolveJvmPath() throws Exception
	{
		ISDatabase db = getServices().getISDatabase();
		String jvmPath = db.getVariableValue(Variables.JAVA_LOCATION);

		// A blank or missing database value falls back to the JVM service. A null from that
		// service fails the action.
		if (jvmPath == null || jvmPath.trim().equals(""))
		{
			try
			{
				JVMService jvmService = (JVMService) this.getService("jvmService");
				jvmPath = jvmService.getJVMHome(JVM);
				if (jvmPath == null)
				{
					throw new Exception("JVM Path is null");
				}
			}
			catch (Exception ex)
			{
				LogUtil.error("JVM resolution failed.", ex);
				Log.error("JVM resolution failed.", ex);
				throw ex;
			}
		}

		File jvmPathFolder = new File(jvmPath);
		File jreFolder = new File(jvmPathFolder, "jre");

		// A jre subfolder is preferred when present, so a JDK home resolves to its bundled
		// runtime.
		if (jreFolder.exists())
		{
			LogUtil.info("JRE folder exists: " + jreFolder.getPath());
			jvmPath = jreFolder.getPath();
		}

		// The resolved path is written back to the database, so later lookups get the same value.
		db.setVariableValue(Variables.JAVA_LOCATION, jvmPath);
		LogUtil.info("Resolved JVM location: " + jvmPath);
		return jvmPath;
	}

	public int getEstimatedTimeToInstall()
	{
		return 12000;
	}

}
