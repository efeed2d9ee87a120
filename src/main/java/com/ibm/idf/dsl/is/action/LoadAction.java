package com.ibm.idf.dsl.is.action;

import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.LocalSite;
import com.ibm.idf.dsl.MediaSite;
import com.ibm.idf.dsl.RemoteSite;
import com.ibm.idf.dsl.Site;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.util.ProductUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.XMLParser;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.CancelableWizardAction;
import com.installshield.wizard.RunnableWizardBeanState;
import com.installshield.wizard.WizardBeanEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class is responsible for dynamically loading product features into the
 * Features table.
 */
public class LoadAction extends CancelableWizardAction
{

	/** the URL protocol reference for media */
	public static final String URL_PROTOCOL_FILE = "file";

	/** wizard services used throughout this action */
	private ISDatabase database = null;

	/**
	 * Execute the action, loading the features for the current wizard task
	 */
	public void execute(WizardBeanEvent event)
	{
		// Errors are not rethrown. Every failure ends in the catch below, which cancels the
		// wizard.
		try {
			LogUtil.info("--- LOADING ---");
			Log.info("--- LOADING ---");
			// update status as the features were found
			database = getServices().getISDatabase();
			RunnableWizardBeanState wizardState = (RunnableWizardBeanState) getState();
			wizardState.setPercentComplete(10);
			wizardState.setStatusDetail(LocalizedStringResolver.resolve(database.getVariableValue(Variables.WIZARD_MRI), "D.LOAD_PROGRESS.EXAMINE_AVAILABLE"));

			// reset the loaded features
			FeatureAction.featureStates = new Vector();
			// The static list was replaced just above, before anything is loaded. insertSort
			// removes duplicates only within this list, so entries from an earlier run would
			// otherwise remain.
			LogUtil.info("Reset loaded features.");

			// wizard task
			String task = database.getVariableValue(Variables.RT_TASK);
			LogUtil.info("Wizard task: " + task);
			// prefix used to determine if features belong to this product
			String prefix = database.getVariableValue(Variables.PRODUCT_FEATURE_PREFIX);
			LogUtil.info("Feature prefix: " + prefix);
			// get target installation location
			String eclipse = resolveString(Variables.LOCATION_INSTALLED_ECLIPSE);
			LogUtil.info("Eclipse home: " + eclipse);
			// get language to filter features
			String language = database.getVariableValue("panel_language_id");
			LogUtil.info("Language: " + language);

			File eclipseFile = new File(eclipse);

			// the installed framework is only required when doing update,
			// addRemove, or remove
			if (!task.equalsIgnoreCase(Variables.RT_TASK_INSTALL) && !eclipseFile.exists()) {
				FileNotFoundException fnfe = new FileNotFoundException(eclipseFile.getPath());
				LogUtil.error("Required file not found: " + eclipseFile.getPath(), fnfe);
				throw fnfe;
			}

			// create the local site object
			LocalSite localSite = new LocalSite(eclipseFile);
			// Only the install branch below calls FrameworkAction.init, so the framework size is
			// measured only for install.
			wizardState.setPercentComplete(33);

			// process based on the mode
			if (task.equalsIgnoreCase(Variables.RT_TASK_INSTALL)) {
				// load install mode features
				install();
				// update the status as the loading completes
				wizardState.setPercentComplete(75);
				// initialize the framework so the correct size is set
				FrameworkAction.init(this);
			} else if (task.equalsIgnoreCase(Variables.RT_TASK_ADDREMOVE)) {
				// load add remove mode features
				addRemove(localSite, prefix);
			} else if (task.equalsIgnoreCase(Variables.RT_TASK_UPDATE)) {
				// load update mode features
				update(localSite, prefix);
			} else if (task.equalsIgnoreCase(Variables.RT_TASK_UNINSTALL)) {
				// load remove features
				uninstall(localSite, prefix);
			} else {
				// An unknown task takes the same path as a load failure: the wizard is cancelled.
				throw new Exception("Task not recognized: " + task);
			}

			// update the status as the loading completes
			wizardState.setPercentComplete(100);
			LogUtil.info("Loaded features: " + FeatureAction.featureStates.size());
			Log.info("Loaded features: " + FeatureAction.featureStates.size());
		} catch (Exception e) {
			LogUtil.error("Error loading features", e);
			Log.error("Error loading features", e);
			// cancel the wizard and make sure a message is set
			try {
				// If the failure happened before the database was read, database is null. The
				// resulting NullPointerException is caught by the inner handler, so no cancel flag
				// is set.
				database.setVariableValue(Variables.RT_CANCEL, "true");
				// set a blank message if none is set yet
				if (database.getVariableValue(Variables.RT_MESSAGE).equals("")) {
					// Only an empty message is replaced. A message set earlier, such as the
					// connection error from update, is kept.
					database.setVariableValue(Variables.RT_MESSAGE, "  ");
				}
			} catch (Exception e1) {
				LogUtil.error("Error getting InstallShield database", e1);
				Log.error("Error getting InstallShield database", e1);
			}

		}
	}

	/**
	 * Retrieves all features to be installed
	 * 
	 * @throws Exception
	 */
	private void install() throws Exception
	{
		// get the install site value for installation
		String siteValue = database.getVariableValue(Variables.PRODUCT_SITE_INSTALL);
		LogUtil.info("Site location: " + siteValue);
		// file specification to URL
		URL siteURL = Site.createURL(siteValue);
		// load languages if the language option is selected
		updateLanguage(siteURL);
		// retrieve the remote site
		if (siteURL.getProtocol().equals(URL_PROTOCOL_FILE)) {
			// A file URL is read as media; any other protocol is read as a remote site.
			FeatureAction.remoteSite = new MediaSite(siteURL);
		} else {
			FeatureAction.remoteSite = new RemoteSite(siteURL);
		}
		// retrieve the features
		int size = 0;
		List remoteFeatures = FeatureAction.remoteSite.getFeatures();
		for (int i = 0; i < remoteFeatures.size(); i++) {
			Feature feature = (Feature) remoteFeatures.get(i);
			FeatureState featureState = new FeatureState(feature);
			featureState.setInstalled(false);
			featureState.setSelected(true);
			// Primary features are selected but hidden, so they are always installed and cannot be
			// deselected.
			featureState.setVisible(!feature.isPrimary());
			// use the sort to ensure that the newest version of a feature is
			// used.
			insertSort(FeatureAction.featureStates, featureState);
			// This counts every feature offered, including those insertSort drops, so it can be
			// larger than the list size.
			++size;
		}
		LogUtil.info("Loaded features for install: " + size);
	}

	/**
	 * Retrieves all features to be uninstalled
	 * 
	 * @param localSite
	 * @param prefix
	 * @throws Exception
	 */
	private void uninstall(LocalSite localSite, String prefix) throws Exception
	{
		List localFeatures = localSite.getFeatures();
		for (int i = 0; i < localFeatures.size(); i++) {
			Feature feature = (Feature) localFeatures.get(i);
			// only load those that belong to this product.
			if (feature.getId().startsWith(prefix)) {
				FeatureState featureState = new FeatureState(feature);
				featureState.setInstalled(true);
				featureState.setSelected(true);
				featureState.setVisible(!feature.isPrimary());
				insertSort(FeatureAction.featureStates, featureState);
			}
		}
		LogUtil.info("Loaded features for uninstall: " + FeatureAction.featureStates.size());
	}

	/**
	 * This method will retrieve all of the features pertaining to the product.
	 * 
	 * @param localSite
	 * @param prefix
	 * @throws Exception
	 */
	private void addRemove(LocalSite localSite, String prefix) throws Exception
	{
		// get the install site value for add/remove
		String siteValue = database.getVariableValue(Variables.PRODUCT_SITE_INSTALL);
		LogUtil.info("Site location: " + siteValue);
		// file specification to URL
		URL siteURL = Site.createURL(siteValue);
		// load languages if the language option is selected
		updateLanguage(siteURL);
		// retrieve the remote site
		if (siteURL.getProtocol().equals(URL_PROTOCOL_FILE)) {
			FeatureAction.remoteSite = new MediaSite(siteURL);
		} else {
			FeatureAction.remoteSite = new RemoteSite(siteURL);
		}

		// retrieve only the installed features of the same product.
		List localFeatures = localSite.getFeatures();
		for (int i = 0; i < localFeatures.size(); i++) {
			Feature feature = (Feature) localFeatures.get(i);
			// only load those that belong to this product.
			if (feature.getId().startsWith(prefix)) {
				FeatureState featureState = new FeatureState(feature);
				featureState.setInstalled(true);
				featureState.setSelected(true);
				featureState.setVisible(!feature.isPrimary());
				// Installed features go in first. A remote feature with the same id replaces one
				// only if its version is larger, and the replacement is then marked not installed
				// and deselected.
				insertSort(FeatureAction.featureStates, featureState);
			}
		}

		// retrieve all features from remote for selection to be installed
		List remoteFeatures = FeatureAction.remoteSite.getFeatures();
		for (int i = 0; i < remoteFeatures.size(); i++) {
			Feature feature = (Feature) remoteFeatures.get(i);
			FeatureState featureState = new FeatureState(feature);
			featureState.setInstalled(false);
			// deselect the feature
			featureState.setSelected(false);
			featureState.setVisible(!feature.isPrimary());
			insertSort(FeatureAction.featureStates, featureState);
		}

		LogUtil.info("Loaded features for add/remove: " + FeatureAction.featureStates.size());
	}

	/**
	 * This method will retrieve all of the features pertaining to the update.
	 * 
	 * @param localSite
	 * @param prefix
	 * @throws Exception
	 */
	private void update(LocalSite localSite, String prefix) throws Exception
	{
		// get the update site
		String updateSiteValue = database.getVariableValue(Variables.PRODUCT_SITE_UPDATE);
		LogUtil.info("Remote site: " + updateSiteValue);
		// validate connection
		URL remoteSiteUrl = Site.createURL(updateSiteValue + "/" + "site.xml"); //$NON-NLS-1$
		if (!RemoteSite.testConnection(remoteSiteUrl)) {
			Exception e = new Exception("Error connecting to the update server.");
			LogUtil.error("UpdateSite: " + updateSiteValue, e);
			Log.error("UpdateSite: " + updateSiteValue, e);
			String bundleName = database.getVariableValue(Variables.WIZARD_MRI);
			String message = LocalizedStringResolver.resolve(bundleName, "ERROR.CONNECTION");
			database.setVariableValue(Variables.RT_MESSAGE, message);
			throw e;
		}
		// create remote object
		URL updateURL = Site.createURL(updateSiteValue);
		FeatureAction.remoteSite = new RemoteSite(updateURL);
		// retrieve local features and store within list based on ids for easy
		// matching
		List localFeatures = localSite.getFeatures();
		Hashtable localFeaturesTable = new Hashtable(localFeatures.size());
		for (int i = 0; i < localFeatures.size(); i++) {
			Feature feature = (Feature) localFeatures.get(i);
			// If two local features share an id, the later one is kept.
			localFeaturesTable.put(feature.getId(), feature);
		}
		// retrieve remote features and keep those that update an installed
		// feature.
		List remoteFeatures = FeatureAction.remoteSite.getFeatures();
		for (int i = 0; i < remoteFeatures.size(); i++) {
			Feature feature = (Feature) remoteFeatures.get(i);
			Feature localFeature = ((Feature) localFeaturesTable.get(feature.getId()));
			// if this feature exists locally and is larger then the local
			// version, then display the remote in the list.
			if (localFeature != null && Site.isLarger(feature.getVersion(), localFeature.getVersion())) {
				FeatureState featureState = new FeatureState(feature);
				featureState.setInstalled(false);
				featureState.setSelected(true);
				featureState.setVisible(!feature.isPrimary());
				insertSort(FeatureAction.featureStates, featureState);
			}
		}
		// no updates: set the message and cancel the wizard.
		if (FeatureAction.featureStates.size() == 0) {
			LogUtil.info("No updates are available.");
			Log.info("No updates are available.");
			String bundleName = database.getVariableValue(Variables.WIZARD_MRI);
			String message = LocalizedStringResolver.resolve(bundleName, "MESSAGE.UPDATES_NONE");
			database.setVariableValue(Variables.RT_MESSAGE, message);
			database.setVariableValue(Variables.RT_STATUS, "ok");
			database.setVariableValue(Variables.RT_CANCEL, "true");
		}
		LogUtil.info("Loaded features for update: " + FeatureAction.featureStates.size());
	}

	/**
	 * This method sorts the features based on their name.
	 * 
	 * @param vector
	 * @param state
	 */
	public void insertSort(Vector vector, FeatureState state)
	{
		// The collator uses the default locale, so label order follows the machine's locale.
		Collator collator = Collator.getInstance();
		Feature feature = state.getFeature();
		String id = feature.getId();
		String version = feature.getVersion();
		CollationKey collationKey = collator.getCollationKey(feature.getLabel());
		// get the selected languages
		String languages = database.getVariableValue(Variables.WIZARD_LANGUAGES);
		String language = database.getVariableValue("panel_language_id");
		// no language is set, so no language filtering is done.
		if (language.equals("")) {
			LogUtil.info("Language not specified, skipping language verification");
		}
		// if the language option is on and the feature's language does not
		// match, then don't allow it
		else if (languages.equalsIgnoreCase("true") && !language.equals(feature.getLanguage())) {
			LogUtil.info("Feature not loaded, language does not match: " + feature);
			return;
		}
		// sort within the vector
		for (int i = 0; i < vector.size(); i++) {
			FeatureState featureState = (FeatureState) vector.get(i);
			// is the feature at this point
			Feature anotherFeature = featureState.getFeature();
			String anotherId = anotherFeature.getId();
			String anotherVersion = anotherFeature.getVersion();
			// the feature already exists in the list, do not add the
			// older
			if (id.equals(anotherId)) {
				// determine if the version is newer
				if (Site.isLarger(version, anotherVersion)) {
					LogUtil.info("Replaced older feature with: " + feature);
					vector.set(i, state);
				} else {
					LogUtil.info("Feature not loaded, newer feature exists: " + anotherFeature);
				}
				return;
			}
			// more is 1, equal is 0, less is -1
			// more indicates that the label is greater than the other label
			// less indicates that the label is less than other label
			if (collationKey.compareTo(collator.getCollationKey(anotherFeature.getLabel())) < 0) {
				vector.insertElementAt(state, i);
				LogUtil.info("Feature Loaded: " + feature);
				return;
			}
		}
		// This is reached when the label sorts after every entry or the list is empty.
		vector.add(state);
		LogUtil.info("Feature Loaded: " + feature);
	}

	/**
	 * This method will store the language within the InstallShield database for
	 * future use.
	 * 
	 * @param siteURL
	 * @throws Exception
	 */
	private void updateLanguage(URL siteURL) throws Exception
	{
		// get the selected languages
		String languages = database.getVariableValue(Variables.WIZARD_LANGUAGES);
		String language = database.getVariableValue("panel_language_id");
		// only when the language option is on and no language is set yet
		if (!languages.equalsIgnoreCase("true") || !language.equals("")) {
			return;
		}
		// retrieve the site in order to determine if multiple languages are
		// available.
		URL siteXML = Site.createURL(siteURL.toString() + "/" + "site.xml");
		// retrieve the language
		String requiredLanguage = XMLParser.parse(siteXML, false, XMLParser.UTF8).getDocumentElement().getAttribute("language");

		// match the available languages to the locale
		language = ProductUtil.findLocaleMatch(requiredLanguage.split(","));
		LogUtil.info("Language option is on, and is now set: " + language);
		// store the language
		database.setVariableValue("panel_language_id", language);
	}
}
