package com.ibm.idf.dsl.is.util;

import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureGroup;
import com.ibm.idf.dsl.MediaFeature;
import com.ibm.idf.dsl.Plugin;
import com.ibm.idf.dsl.Site;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.JarUtil;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.MRIUtil;
import com.ibm.idf.util.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class contains the main process for creating a site.xml from the
 * following: Eclipse Plugins that have been installed on system (including
 * external plugins) Features that have been defined for product
 */
public class SiteGenerator {

	public static final String ECLIPSE_PLUGIN_MISSING = "Required Eclipse plugin(s) do not exist: ";
	public static String LANGUAGE_CODE_ENGLISH = "en";

	public String MRI_NAME = "ProductResources";

	private String buildid = null;

	private boolean showErrors = true;

	/**
	 * Creates a new <code>SiteGenerator</code> instance.
	 * 
	 * @param buildFolderPath
	 *            the folder where build files are written
	 * @param languages
	 *            comma seperated list of language suffixes
	 * @param siteConfigFilePath
	 *            the path and name of the site configuration file
	 * @param bid
	 *            the id of the build element in the site configuration file
	 * @param se
	 *            whether errors are thrown instead of only logged
	 * @exception Exception
	 *                when unable to load the build folders, the site
	 *                configuration file or the config.properties file for the
	 *                product.
	 */
	public SiteGenerator(String buildFolderPath, String languages, String siteConfigFilePath, String bid, String se) throws Exception {
		LogUtil.info("Build Folder: " + buildFolderPath);
		LogUtil.info("Languages: " + languages);
		LogUtil.info("Site Config File: " + siteConfigFilePath);
		LogUtil.info("Build ID: " + bid);
		LogUtil.info("Show Errors: " + se);

		buildFolder = BuildUtil.loadFile(null, buildFolderPath);
		buildid = bid;
		// This is true only for "true" in any case. null or any other text gives false.
		showErrors = new Boolean(se).booleanValue();
		try {
			// When loading "source" fails, the "basejars" folder is used instead. If that also
			// fails, its exception propagates.
			sourceFolder = BuildUtil.loadFile(buildFolder, "source");
		} catch (Exception e) {
			sourceFolder = BuildUtil.loadFile(buildFolder, "basejars");
			LogUtil.warning("BuildUtility change, the 'basejars' folder should be renamed to 'source'.");
		}
		siteConfigRootElement = XMLParser.parse(BuildUtil.loadFile(null, siteConfigFilePath), false, XMLParser.UTF8).getDocumentElement();
		configFolder = BuildUtil.loadFile(sourceFolder, "config");

		// Create site config file
		siteFolder = BuildUtil.loadFile(sourceFolder, "site" + File.separator + "eclipse");
		// The return value is ignored. The folder only has to exist for writeFeature's loadFile.
		new File(siteFolder, "features").mkdir();

		// Load config.properties file
		File file = BuildUtil.loadFile(configFolder, "config.properties");
		configProperties = new Properties();
		FileInputStream configStream = new FileInputStream(file);
		configProperties.load(configStream);
		configStream.close();
		languageCodes = languages.split(",");

		// languagePaths is used for where to look for license files
		// which are in subfolders based on language suffix
		languagePaths = languages.replaceAll("\\Q.\\E", "/").split(",");

		// Load Resource Bundles
		File mriFolder = BuildUtil.loadFile(configFolder, "mri");
		for (int i = 0; i < languageCodes.length; i++) {
			String language = languageCodes[i];
			// "pt.BR" gives Locale("pt","BR") and "de" gives Locale("de"). A code with more than
			// two parts uses only its language part.
			String[] parts = language.split("\\Q.\\E");
			Locale locale = new Locale(parts[0]);
			if (parts.length == 2) {
				locale = new Locale(parts[0], parts[1]);
			}
			ResourceBundle rb = loadResourceBundle(mriFolder, MRI_NAME, locale);
			mriHashtable.put(languageCodes[i], rb);
		}

	}

	/**
	 * Run the rules for the site and write the features and site files.
	 * 
	 * @return the created features
	 * @exception Exception
	 *                if any errors occur
	 */
	public List run() throws Exception {
		// Get config properties
		String prodid = BuildUtil.loadProperty(configProperties, Variables.PRODUCT_ID);
		String siteURL = BuildUtil.loadProperty(configProperties, Variables.PRODUCT_SITE_UPDATE);

		// first get the correct build element
		Element build = DOMUtil.getChild(siteConfigRootElement, "build", "id", buildid);
		String buildType = BuildUtil.loadAttribute(build, "type");

		LogUtil.info("Build Type: " + buildType);

		// Load features
		// load the site from the build
		Element site = BuildUtil.loadElement(build, "site");
		String siteName = BuildUtil.loadAttribute(site, "name");

		// Now select that site
		List features = loadFeatures(BuildUtil.loadElement(siteConfigRootElement, "site", siteName), siteURL);

		// A build type other than update, cd or dvd writes no files but still runs the reference
		// check.
		if (buildType.equalsIgnoreCase("update")) {
			writeFeatures(features);
			writeSite(features, "site.xml");
		} else if (buildType.equalsIgnoreCase("cd") || buildType.equalsIgnoreCase("dvd")) {

			String mediaSizeStr = BuildUtil.loadAttribute(build, "size");
			// The size attribute must be a decimal long. Anything else throws
			// NumberFormatException.
			long mediaSize = (new Long(mediaSizeStr)).longValue();

			String mediaPrefix = prodid + ":" + buildType + ":";

			List groups = createGroups(features);

			long baseSize = BuildUtil.getFileSize(BuildUtil.loadElement(build, "stack"), sourceFolder);
			// The core stack must fit on the first media before any group is placed.
			if (baseSize > mediaSize) {
				throw new Exception("The media size(" + mediaSize + ") is too small for the Deployment Services files(" + baseSize + ")");
			}

			assignMedia(groups, mediaSize, baseSize, mediaPrefix);

			// list the features & plugin.xml's
			writeFeatures(features);

			// split them into their media.. 1,2,3...
			// and write the site.xml for each

			// sort the list by media id
			Hashtable fh = new Hashtable();
			for (int i = 0; i < features.size(); i++) {
				MediaFeature f = (MediaFeature) features.get(i);
				// Features are bucketed by media number so that each media gets its own site file.
				Integer mid = new Integer(f.getMediaNumber());
				List flist = new ArrayList();
				if (fh.containsKey(mid)) {
					flist = (List) fh.get(mid);
				}
				flist.add(f);
				fh.put(mid, flist);
			}

			// the core always goes with the first media number
			writeMediaSite(features, mediaPrefix + "1", "site.xml");

			// Then write the site.xml files for the other media
			for (Enumeration e = fh.keys(); e.hasMoreElements();) {
				Integer mid = (Integer) e.nextElement();
				writeMediaSite((List) fh.get(mid), mediaPrefix + mid, "site" + mid + ".xml");
			}
		}
		// The check runs after all files are written. With showErrors set, any plugin no feature
		// used fails the run even though the output already exists.
		pluginsReferenceCheck();

		// return created Features
		return features;
	}
	
	// load the features of the site for every language
	private List loadFeatures(Element site, String siteURL) throws Exception {
		List features = new ArrayList();
		loadPlugins();

		// The result holds one feature per site feature per language, ordered language by
		// language. The same plugin ids are resolved again for each language.
		for (int index = 0; index < languageCodes.length; index++) {
			String languageCode = languageCodes[index];
			String languagePath = languagePaths[index];

			LogUtil.info("LanguageCode(" + languageCode + ") LanguagePath(" + languagePath + ")");

			List allFeatures = DOMUtil.getChildren(site, "feature");

			for (int i = 0; i < allFeatures.size(); i++) {
				Feature feature = loadFeature((Element) allFeatures.get(i), languageCode);
				try {
					// This replaces the URL set inside loadFeature with the result of
					// Site.createURL. A failure is logged with the configured value and rethrown.
					feature.setUpdateSite(Site.createURL(siteURL));
				} catch (Exception nfe) {
					LogUtil.error("The update site URL as specified in config.properties is invalid: " + siteURL,nfe);
					throw nfe;
				}
				features.add(feature);
			}
		}
		// Missing plugins are checked only after every language is processed, so all of them are
		// reported together. An id missing in several languages appears once per language.
		if (!missingPlugins.equals("")) {
			if (showErrors) {
				throw new Exception(ECLIPSE_PLUGIN_MISSING + missingPlugins);
			} else {
				LogUtil.warning(ECLIPSE_PLUGIN_MISSING + missingPlugins);
			}
		}
		return features;
	}

	/**
	 * Load a specific Eclipse feature based on language name space
	 * 
	 * @param element
	 *            the feature element
	 * @param languageCode
	 *            language to localize the feature
	 * @return the loaded feature
	 */
	private Feature loadFeature(Element element, String languageCode) throws Exception {
		String featureID = "";
		try {
			Feature feature = new MediaFeature();
			String baseID = BuildUtil.loadAttribute(element, "id");

			// assign id for feature
			featureID = baseID;
			// English features keep the bare id, and other languages get a suffix. For example,
			// "com.a" with language "de" becomes "com.a.de", so each language yields a distinct
			// feature jar.
			if (!languageCode.equalsIgnoreCase(LANGUAGE_CODE_ENGLISH)) {
				featureID = baseID + "." + languageCode;
			}
			feature.setId(featureID);

			// assign language code
			String langCode = languageCode.replaceAll("\\Q.\\E", "_");
			if (langCode.startsWith("zh")) {
				langCode = langCode.replace('_', '-');
			}
			langCode = MRIUtil.getLanguageCode(langCode);
			feature.setLanguage(langCode);

			// assign label for feature
			String key = element.getAttribute("label");
			// The bundle is looked up by the raw code from the languages argument. A label key
			// absent from that bundle makes getString throw MissingResourceException.
			String label = mriHashtable.get(languageCode).getString(key);
			feature.setLabel(label);

			// assign if feature is primary feature
			String prim = element.getAttribute("primary");
			if (prim.equalsIgnoreCase("true")) {
				feature.setPrimary(true);
			}

			// assign update site url
			String url = configProperties.getProperty(Variables.PRODUCT_SITE_UPDATE);
			feature.setUpdateSite(new URL(url));

			// use temporary hashtable to contain a list of plugins
			// key = plugin id, value == plugin
			List plugins = DOMUtil.getChildren(element, "plugin");
			Hashtable pluginsTable = new Hashtable(plugins.size());

			for (int i = 0; i < plugins.size(); i++) {
				Element pe = (Element) plugins.get(i);

				String pid = BuildUtil.loadAttribute(pe, "id");
				String def = pe.getAttribute("default");
				// A default="true" plugin adds the language plugin, if one exists, plus the
				// branded base plugin. Otherwise the fragment path adds the language fragment plus
				// a synthesized base plugin with a derived version.
				if (def != null && def.equalsIgnoreCase("true")) {
					addPlugin(pluginsTable, pid, languageCode);
				} else {
					addPluginOrFragment(pluginsTable, pid, languageCode);
				}
			}

			// assign version to feature ... version of plugin that is greatest
			// of
			// all plugins in feature
			feature.setVersion(largestPlugin(pluginsTable).getVersion());

			// assign plugins to feature
			Plugin ps[] = new Plugin[pluginsTable.size()];
			Enumeration e = pluginsTable.elements();
			int ii = 0;
			while (e.hasMoreElements()) {
				ps[ii] = (Plugin) e.nextElement();
				ii = ii + 1;
			}
			feature.setPlugins(ps);
			return feature;
		} catch (Exception e) {
			LogUtil.error("Unable to create Eclipse feature for update site: " + featureID, e);
			throw e;
		}
	}

	/**
	 * Write an Eclipse feature to the feature folder
	 * 
	 * @param feature
	 *            an Eclipse feature
	 * @exception Exception
	 *                if any errors occur
	 */
	private void writeFeature(Feature feature) throws Exception {
		try {
			File folder = BuildUtil.loadFile(siteFolder, "features");
			Plugin plugins[] = feature.getPlugins();

			// create text for jar file
			ArrayList lines = new ArrayList();
			lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			lines.add("");
			lines.add("<feature");
			lines.add("    id=\"" + feature.getId() + "\"");
			lines.add("    label=\"" + feature.getLabel() + "\"");
			lines.add("    version=\"" + feature.getVersion() + "\"");
			lines.add("    primary=\"" + feature.isPrimary() + "\"");
			lines.add("    language=\"" + feature.getLanguage() + "\">");
			lines.add("");
			lines.add("   <license url=\"license\">");
			lines.add("   [License goes here]");
			lines.add("   </license>");

			for (int i = 0; i < plugins.length; i++) {
				Plugin plugin = plugins[i];
				lines.add("");
				lines.add("    <plugin");
				lines.add("       id=\"" + plugin.getId() + "\"");
				lines.add("       download-size=\"" + plugin.getDownloadSize() + "\"");
				lines.add("       install-size=\"" + plugin.getInstallSize() + "\"");
				lines.add("       version=\"" + plugin.getVersion() + "\"");
				lines.add("       />");
			}

			lines.add("");
			lines.add("   <url>");
			lines.add("      <update label=\"Update Site\" url=\"" + feature.getUpdateSite().toString() + "\"/>");
			lines.add("   </url>");
			lines.add("");
			lines.add("</feature>");
			File fileFeature = new File(folder, "feature.xml");
			FileUtil.write(fileFeature, lines, false, XMLParser.UTF8, true);
			
			// Write feature to jar file
			String featureKey = feature.key() + ".jar";
			File jarFile = new File(folder, featureKey);
			Hashtable files = new Hashtable(1);
			files.put(fileFeature.getName(), fileFeature);
			if (jarFile.exists()) {
				jarFile.delete();
			}
			JarUtil.create(jarFile, files);

			LogUtil.info("Created Eclipse feature:  File(" + featureKey + ")  Plugins(" + plugins.length + ")");
			// Every feature writes the same feature.xml path before jarring it, so features must
			// be written one at a time. The file is removed once it is inside the jar.
			fileFeature.delete();
		} catch (Exception e) {
			LogUtil.error("Unable to write Eclipse feature: " + feature, e);
			throw e;
		}
	}

	/**
	 * Add an Eclipse plugin or fragment to a feature based on the plugin id and
	 * the language key. Scenarios when plugins are added:<br>
	 * 1 - English plugin --> add<br>
	 * 2 - Language plugin --> add<br>
	 * 3 - Fragment --> add<br>
	 * When a language fragment is found, a default plugin with a matching
	 * version is added as well. Plugins that are required in other manifest
	 * files are not added again if they already exist
	 * 
	 * @param pluginsTable
	 *            table of plugins
	 * @param pluginID
	 *            the fragment id to add to the feature
	 * @param languageCode
	 * @exception Exception
	 *                if any errors occur
	 */
	private void addPluginOrFragment(Hashtable pluginsTable, String pluginID, String languageCode) throws Exception {
		try {
			// Plugin already in Feature ... plugins only in feature once
			// plugins may be imported by many MANIFEST files
			Plugin p = (Plugin) pluginsTable.get(pluginID);
			if (p != null) {
				return;
			}

			// Look for a fragment first with language name space
			String pluginName = pluginID + "." + languageCode;
			p = (Plugin) pluginsTable.get(pluginID);
			if (p != null) {
				return;
			}

			p = availablePlugins.get(pluginName);
			if (p != null) {
				pluginsTable.put(pluginName, p);
				pluginsUsedHashSet.add(pluginName);

				// add default branded plugin
				Plugin newPlugin = new Plugin();
				newPlugin.setId(pluginID);

				// make version like the fragment but like a default
				String ver = p.getVersion();
				String[] jversion = ver.split("\\Q.\\E");
				String newversion = "";
				for (int i = 0; i < jversion.length - 1; i++) {
					newversion = newversion + jversion[i] + ".";
				}
				newversion = newversion + "0";
				newPlugin.setVersion(newversion);
				pluginsTable.put(pluginID, newPlugin);
				pluginsUsedHashSet.add(pluginID);
				return;
			}

			// Use default branded plugin version if there is no language version
			p = availablePlugins.get(pluginID);
			if (p != null) {
				pluginsTable.put(pluginID, p);
				pluginsUsedHashSet.add(pluginID);
			} else {
				LogUtil.warning(ECLIPSE_PLUGIN_MISSING + pluginID);
				missingPlugins = missingPlugins + pluginID + ", ";
			}
		} catch (Exception e) {
			LogUtil.error("Error adding Eclipse plugin to feature: " + pluginID, e);
			throw e;
		}
	}

	/**
	 * Add an Eclipse plugin to a feature based on the plugin id and the
	 * language key. Scenarios when plugins are added:<br>
	 * 1 - English plugin --> add<br>
	 * 2 - Language plugin --> add<br>
	 * Plugins that are required in other manifest files are not added again
	 * if they already exist
	 * 
	 * @param pluginsTable
	 *            table of plugins
	 * @param pluginID
	 *            the plugin id to add to the feature
	 * @param languageCode
	 * @exception Exception
	 *                if any errors occur
	 */
	private void addPlugin(Hashtable pluginsTable, String pluginID, String languageCode) throws Exception {
		try {
			Plugin p = (Plugin) pluginsTable.get(pluginID);
			if (p != null) {
				// Plugin already in feature
				// plugins only in feature once
				return;
			}

			String pluginName = pluginID + "." + languageCode;
			p = (Plugin) pluginsTable.get(pluginID);
			if (p != null) {
				// plugins only in feature once
				return;
			}

			// Find single language plugin and add
			p = availablePlugins.get(pluginName);
			if (p != null) {
				pluginsTable.put(pluginName, p);
				pluginsUsedHashSet.add(pluginName);
			}

			// Find branded plugin and add as well
			p = availablePlugins.get(pluginID);
			if (p != null) {
				pluginsTable.put(pluginID, p);
				pluginsUsedHashSet.add(pluginID);
			} else {
				// A missing base plugin fails at once here when showErrors is set. The fragment
				// path only records the id in missingPlugins and defers the decision to
				// loadFeatures.
				if (showErrors) {
					throw new Exception(ECLIPSE_PLUGIN_MISSING + pluginID);
				}
				LogUtil.warning(ECLIPSE_PLUGIN_MISSING + pluginID);
			}
		} catch (Exception e) {
			LogUtil.error("Error adding Eclipse plugin to feature: " + pluginID, e);
			throw e;
		}
	}

	/**
	 * Find the Eclipse plugin with the largest version from a list of plugins
	 * 
	 * @return the Eclipse plugin with the largest version from the list
	 */
	public static Plugin largestPlugin(Hashtable plugins) throws Exception {
		Enumeration list = plugins.elements();

		// The table must hold at least one plugin, otherwise nextElement throws. A feature whose
		// plugins all failed to resolve therefore fails here.
		Plugin large = (Plugin) list.nextElement();
		while (list.hasMoreElements()) {
			Plugin p = (Plugin) list.nextElement();

			String lv = large.getVersion();
			if (Site.isLarger(p.getVersion(), lv)) {
				large = p;
			}
		}
		return large;
	}

	/**
	 * List all Eclipse plugins in the site's plugins folder and get their
	 * installed and download sizes
	 * 
	 * @exception Exception
	 *                if installed plugins cannot be found
	 */
	private void loadPlugins() throws Exception {
		try {
			availablePlugins = new Hashtable();

			File pluginsFolder = BuildUtil.loadFile(siteFolder, "plugins");
			File[] pluginFiles = FileUtil.listFiles(pluginsFolder, "jar");
			for (int i = 0; i < pluginFiles.length; i++) {
				File pluginFile = pluginFiles[i];

				// size can be computed from the file
				Plugin newPlugin = createPluginFromFileName(pluginFile.getName());
				newPlugin.setInstallSize(JarUtil.size(pluginFile));
				newPlugin.setDownloadSize(pluginFile.length());

				// check version of plugin with existing plugin
				// take largest one
				String key = newPlugin.getId();
				Plugin currentPlugin = availablePlugins.get(key);
				if (currentPlugin != null) {
					// When two jars share an id, the existing entry is kept only if Site.isLarger
					// reports its version as larger. On equal versions the later file replaces it.
					String newPluginVersion = newPlugin.getVersion();
					// existing version larger => keep the existing plugin
					if (Site.isLarger(currentPlugin.getVersion(), newPluginVersion)) {
						newPlugin = currentPlugin;
					}
				}
				availablePlugins.put(key, newPlugin);
			}
		} catch (Exception e) {
			LogUtil.error("Cannot load plugins.", e);
			throw e;
		}
	}

	/**
	 * Create an Eclipse plugin from a file name
	 * 
	 * @param filename
	 *            the plugin file name
	 * @return the plugin represented by the filename
	 */
	private static Plugin createPluginFromFileName(String filename) {
		Plugin plugin = new Plugin();
		// This expects names like "com.a.b_1.0.0.jar", which give id "com.a.b" and version
		// "1.0.0". The version is everything after the last '_'. A name without '.' or without '_'
		// makes substring throw.
		String prefix = filename.substring(0, filename.lastIndexOf("."));

		int index = prefix.lastIndexOf('_');
		plugin.setVersion(prefix.substring(index + 1));

		String name = prefix.substring(0, index);
		// Detect that this is a fragment with no manifest change
		if (name.indexOf('.') > 0) {
			plugin.setFragment(true);
		}
		plugin.setId(name);
		return plugin;
	}

	/*
	 * Cycles through list of loaded plugins and reports those that are not
	 * used by any feature
	 */
	private void pluginsReferenceCheck() throws Exception {

		String unusedString = "";
		for (Enumeration e = availablePlugins.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!pluginsUsedHashSet.contains(key)) {
				unusedString = unusedString + key + ",";
				LogUtil.warning("Plugin not used: " + key);
			}
		}

		if (!unusedString.equals("") && showErrors) {
			throw new Exception("Plugins exist that were not used: " + unusedString);
		}

		LogUtil.info("Un-referenced plugins check successful!");
	}

	/**
	 * Write site configuration file
	 * 
	 * @param features
	 *            all features that exist in this build
	 * @param filename
	 *            name of the site file to write
	 * @exception Exception
	 *                if any errors occur
	 */
	private void writeSite(List features, String filename) throws Exception {
		try {
			File file = new File(siteFolder, filename);
			ArrayList lines = new ArrayList();
			lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			// Create language attribute for site.xml
			String langs = "";
			for (int i = 0; i < languageCodes.length; i++) {
				// These entries are changed in place, so every later use of languageCodes,
				// including a second site file, sees the dashed form.
				if (languageCodes[i].startsWith("zh")) {
					languageCodes[i] = languageCodes[i].replace('_', '-');
				}
				langs = langs + MRIUtil.getLanguageCode(languageCodes[i]) + ",";
			}
			// This drops the trailing comma. split always yields at least one code, so langs is
			// never empty here.
			String slangs = langs.substring(0, langs.length() - 1);

			lines.add("<site language=\"" + slangs + "\">");
			Vector v = sort(features);
			for (int i = 0; i < v.size(); i++) {
				MediaFeature f = (MediaFeature) v.get(i);
				// If this is a non - media build, just create a standard
				// feature entry
				if (f.getMediaId() == null) {
					lines.add("   <feature url=\"features/" + f.key() + ".jar\" " + "id=\"" + f.getId() + "\" version=\"" + f.getVersion() + "\" label=\"" + f.getLabel() + "\" language=\"" + f.getLanguage() + "\" primary=\"" + f.isPrimary() + "\">");
				} else {
					lines.add("   <feature url=\"features/" + f.key() + ".jar\" " + "id=\"" + f.getId() + "\" version=\"" + f.getVersion() + "\" label=\"" + f.getLabel() + "\" language=\"" + f.getLanguage() + "\" primary=\"" + f.isPrimary() + "\" media=\"" + f.getMediaId() + "\">");
				}

				Plugin ps[] = f.getPlugins();
				for (int k = 0; k < ps.length; k++) {
					Plugin p = ps[k];
					lines.add("      <plugin id=\"" + p.getId() + "\" download-size=\"" + p.getDownloadSize() + "\" install-size=\"" + p.getInstallSize() + "\" version=\"" + p.getVersion() + "\"/>");
				}
				lines.add("   </feature>");
			}
			lines.add("</site>");
			FileUtil.write(file, lines, false, XMLParser.UTF8, true);
			LogUtil.info("Created site.xml File: " + file.getPath());
		} catch (Exception e) {
			LogUtil.error("Unable to Write site.xml.", e);
			throw e;
		}
	}

	/**
	 * Write site configuration file for a media
	 * 
	 * @param features
	 *            features that go on this media
	 * @param mediaID
	 *            id of the media
	 * @param filename
	 *            name of the site file to write
	 * @exception Exception
	 *                if any errors occur
	 */
	private void writeMediaSite(List features, String mediaID, String filename) throws Exception {
		try {
			File file = new File(siteFolder, filename);
			ArrayList lines = new ArrayList();
			lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			// Create language attribute for site.xml
			String langs = "";
			for (int i = 0; i < languageCodes.length; i++) {
				if (languageCodes[i].startsWith("zh")) {
					languageCodes[i] = languageCodes[i].replace('_', '-');
				}
				langs = langs + MRIUtil.getLanguageCode(languageCodes[i]) + ",";
			}
			String slangs = langs.substring(0, langs.length() - 1);

			lines.add("<site language=\"" + slangs + "\" media=\"" + mediaID + "\">");
			Vector v = sort(features);
			for (int i = 0; i < v.size(); i++) {
				MediaFeature f = (MediaFeature) v.get(i);
				lines.add("   <feature url=\"features/" + f.key() + ".jar\" " + "id=\"" + f.getId() + "\" version=\"" + f.getVersion() + "\" label=\"" + f.getLabel() + "\" language=\"" + f.getLanguage() + "\" primary=\"" + f.isPrimary() + "\" media=\"" + f.getMediaId() + "\">");

				Plugin ps[] = f.getPlugins();
				for (int k = 0; k < ps.length; k++) {
					Plugin p = ps[k];
					lines.add("      <plugin id=\"" + p.getId() + "\" download-size=\"" + p.getDownloadSize() + "\" install-size=\"" + p.getInstallSize() + "\" version=\"" + p.getVersion() + "\"/>");
				}
				lines.add("   </feature>");
			}

			lines.add("</site>");
			FileUtil.write(file, lines, false, XMLParser.UTF8, true);
			LogUtil.info("Created site.xml File: " + file.getPath());
		} catch (Exception e) {
			LogUtil.error("Unable to Write site.xml.", e);
			throw e;
		}
	}

	/**
	 * Write features with plugins to features locations indicated by the update
	 * site
	 * 
	 * @param features
	 *            a list of features
	 * @exception Exception
	 *                if any errors occur
	 */
	private void writeFeatures(List features) throws Exception {
		for (int i = 0; i < features.size(); i++) {
			writeFeature((Feature) features.get(i));
		}
	}

	private static Vector sort(List list) {
		// Sort the elements alphabetically
		Vector elements = new Vector();
		Collator collator = Collator.getInstance();
		for (int i = 0; i < list.size(); i++) {
			Feature f = (Feature) list.get(i);
			CollationKey ck1 = collator.getCollationKey(f.key());
			int index = 0;
			for (index = 0; index < elements.size(); index++) {
				CollationKey ck2 = collator.getCollationKey(((Feature) elements.get(index)).key());
				if (ck1.compareTo(ck2) < 0) {
					elements.insertElementAt(f, index);
					// After the insert, index is set to the new size, so the loop's increment
					// leaves it one past the size. This stops the scan and keeps the check below from
					// adding the feature a second time.
					index = elements.size();
				}
			}
			// Index equals the size only when no smaller key was found, so the feature goes at the
			// end. Features with equal keys keep their input order because insertion needs a
			// strictly smaller comparison.
			if (index == elements.size()) {
				elements.add(f);
			}
		}
		return elements;
	}

	/**
	 * Create groups of features that depend on each other. For example, if
	 * feature A depends on feature B, and feature C depends on feature B,
	 * create a group of A,B and C such that neither A, B or C are spread across
	 * media. Features that do not share plugins with other features are in a
	 * group of their own
	 * 
	 * @param features
	 *            list of features to add to media
	 * @return a list of FeatureGroups sorted by size, biggest first
	 */
	private static List createGroups(List features) throws Exception {
		Hashtable featuresHashtable = new Hashtable(); // list of features with
														// group assignments
		Hashtable pluginsHashtable = new Hashtable(); // list of plugins with
														// group assignments
		int j = 0;
		for (int i = 0; i < features.size(); i++) {
			Feature f = (Feature) features.get(i);
			// Every feature starts in a group of its own. Groups only shrink in number when a
			// plugin key is shared.
			Integer group = new Integer(j++);
			featuresHashtable.put(f, group);
			Plugin[] fps = f.getPlugins();
			for (int a = 0; a < fps.length; a++) {
				Plugin p = fps[a];
				if (pluginsHashtable.containsKey(p.key())) {
					// Plugin exists in another group...
					// add groups under one group name...
					// change all old groups references...
					Integer oldGroup = (Integer) pluginsHashtable.get(p.key());
					updateDependencies(pluginsHashtable, group, oldGroup);
					// The feature's own group number is replaced by the merged one, so later
					// plugins of the same feature merge into the combined group and not the stale
					// number. Both calls compute the same minimum, so the plugin and feature
					// tables stay consistent.
					group = updateDependencies(featuresHashtable, group, oldGroup);
				} else {
					// The first feature that references a plugin key owns it. Later features with
					// the same key are merged into that owner's group.
					pluginsHashtable.put(p.key(), group);
				}
			}
		}
		printDependencies(pluginsHashtable);
		printDependencies(featuresHashtable);

		// now assign features to a group one more time
		Hashtable featureGroups = new Hashtable();
		for (Enumeration e = featuresHashtable.keys(); e.hasMoreElements();) {
			Feature f = (Feature) e.nextElement();
			Integer group = (Integer) featuresHashtable.get(f);
			FeatureGroup fg = new FeatureGroup(group + "");
			if (featureGroups.containsKey(group)) {
				fg = (FeatureGroup) featureGroups.get(group);
			} else {
				featureGroups.put(group, fg);
			}
			fg.addFeature(f);
		}

		// sort biggest to smallest
		List groups = new ArrayList();

		// This is an insertion sort by size, biggest first. A group of equal size goes after
		// groups already in the list.
		for (Enumeration e = featureGroups.elements(); e.hasMoreElements();) {
			FeatureGroup newGroup = (FeatureGroup) e.nextElement();
			boolean added = false;
			for (int i = 0; i < groups.size(); i++) {
				FeatureGroup group = (FeatureGroup) groups.get(i);
				if (newGroup.getSize() > group.getSize()) {
					groups.add(i, newGroup);
					i = groups.size();
					added = true;
				}
			}
			if (!added) {
				groups.add(newGroup);
			}
		}

		return groups;
	}

	/**
	 * Bin Packing Algorithm for assigning features to media
	 * 
	 * @param groups
	 *            groups of features that depend on each other
	 * @param mediaSize
	 *            size of each media disc in bytes
	 * @param baseSize
	 *            storage size of core files on the first media
	 * @param prefix
	 *            for use with media id
	 * @exception Exception
	 *                if any errors occur
	 */
	private static void assignMedia(List groups, long mediaSize, long baseSize, String prefix) throws Exception {

		// There is one slot per group plus one, enough for the case where every group lands on its
		// own media. Slot 0 is the first media and starts already holding the core files.
		long[] mediaSizeArray = new long[groups.size() + 1];
		mediaSizeArray[0] = baseSize;

		// Loop through all groups ... place groups of features in media
		// that hold them to the best of ability
		for (int i = 0; i < groups.size(); i++) {
			FeatureGroup group = (FeatureGroup) groups.get(i);
			// Groups keep dependent features together and are never split, so a group larger than
			// one media cannot be placed at all.
			if (group.getSize() > mediaSize) {
				// no way to handle this situation
				List fs = group.getFeatures();
				for (int l = 0; l < fs.size(); l++) {
					LogUtil.info("  " + fs.get(l));
				}
				throw new Exception("Group size is larger than media: " + "MediaSize(" + mediaSize + ") GroupSize(" + group.getSize() + ")");
			}

			// find the first slot that the group will fit into
			for (int j = 0; j < mediaSizeArray.length; j++) {
				// A group is placed where the total stays within the media size, so a group that
				// exactly fills the remaining space is placed there.
				if ((group.getSize() + mediaSizeArray[j]) <= mediaSize) {
					LogUtil.info("Found space: " + j);

					mediaSizeArray[j] = mediaSizeArray[j] + group.getSize();

					List fs = group.getFeatures();
					for (int a = 0; a < fs.size(); a++) {
						MediaFeature f = (MediaFeature) fs.get(a);
						// Slots are 0-based but media ids are 1-based. For example, with prefix
						// "P:cd:", slot 2 gives "P:cd:3".
						String mediaID = prefix + (j + 1);
						f.setMediaId(mediaID);
						LogUtil.warning("Set Media ID: " + mediaID);
					}
					// This ends the scan after the first fitting slot. Because groups arrive
					// sorted biggest first, this is first-fit decreasing.
					j = mediaSizeArray.length;
				}
			}
		}
	}

	/**
	 * Update dependencies on group by changing the group and oldgroup values
	 * all to same group
	 * 
	 * @param hashtable
	 *            Contains group and oldgroup values
	 * @param group
	 *            group to be dependent on
	 * @param oldgroup
	 *            group that is to be referenced to new group
	 * @return the group that both are now assigned to
	 */
	private static Integer updateDependencies(Hashtable hashtable, Integer group, Integer oldgroup) {
		// Merging always keeps the smaller of the two group numbers. For example, merging group 3
		// into group 1 rewrites every entry holding 3 or 1 to 1, so one number spreads through all
		// transitively linked entries.
		Integer newGroup = new Integer(Math.min(group.intValue(), oldgroup.intValue()));
		for (Enumeration elements = hashtable.keys(); elements.hasMoreElements();) {
			Object key = elements.nextElement();
			Integer val = (Integer) hashtable.get(key);
			if (val.compareTo(group) == 0 || val.compareTo(oldgroup) == 0) {
				hashtable.put(key, newGroup);
			}
		}
		return newGroup;
	}

	/**
	 * Helper method identifying the relationship between Feature and Plugins
	 * that are dependant on each other
	 * 
	 * @param hashtable
	 *            the hashtable to be printed
	 */
	public static void printDependencies(Hashtable hashtable) {
		for (Enumeration elements = hashtable.keys(); elements.hasMoreElements();) {
			Object key = elements.nextElement();
			Object val = hashtable.get(key);
			LogUtil.info(" [ " + val.toString() + " ]  " + key.toString());
		}
	}

	/**
	 * Load the resource bundle for a locale, falling back to the language only
	 * file and then to the base file
	 * 
	 * @param mriFolder
	 *            the folder where the resource bundles, mri files, exist
	 * @param baseName
	 *            the resource bundle file name before parsing for language
	 * @param locale
	 *            the locale that represents the language countyr variant ...
	 *            reading may result in read of base resource bundle
	 * @return The reuested resource bundle
	 */
	public static ResourceBundle loadResourceBundle(File mriFolder, String baseName, Locale locale) throws Exception {
		// Try to get File using full locale
		File mriFile = new File(mriFolder, baseName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
		// If not found try with 2 letter
		if (!mriFile.exists()) {
			// Retry for file requested
			mriFile = new File(mriFolder, baseName + "_" + locale.getLanguage() + ".properties");
			if (!mriFile.exists()) {
				// If still not found try the no language file
				mriFile = new File(mriFolder, baseName + ".properties");
			}
		}

		FileInputStream mriStream = new FileInputStream(mriFile);
		ResourceBundle rb = new PropertyResourceBundle(mriStream);
		mriStream.close();

		// TODO: Catch when strings are missing or incorrectly entered
		return rb;
	}

	/** The configuration files located in source/config */
	private File configFolder = null;

	/** Build folder on file system */
	private File buildFolder = null;

	/** Source folder on file system */
	private File sourceFolder = null;

	/** Eclipse site folder on file system */
	private File siteFolder = null;

	/** Configuration properties */
	private Properties configProperties = null;

	/** Array Hashtable containing all Resource Bundles for each language */
	private Hashtable<String, ResourceBundle> mriHashtable = new Hashtable<>();

	/** Site Configuration */
	private Element siteConfigRootElement = null;

	/** Language codes used for writing resource bundle */
	private String[] languageCodes = null;

	/** Language paths used for finding license files **/
	private String[] languagePaths = null;

	/** The list of all plugins on the system and installed */
	private Hashtable<String, Plugin> availablePlugins = new Hashtable<>();

	/**
	 * Missing plugin ids are joined with ", " including a trailing separator. An empty string
	 * means none were missing.
	 */
	private String missingPlugins = "";

	/** A hashSet used to check for un referenced plugins */
	private HashSet<String> pluginsUsedHashSet = new HashSet<>();
}
