/*
 * Keeps a local install directory with "features" and "plugins" subdirectories, each entry named
 * by the item's key (id_version). Installing downloads key.jar from the matching folder of the
 * feature's update site, unpacks it into the entry's directory and deletes the jar; on failure the
 * entry's directory is removed and the exception rethrown. Uninstalling reads every installed
 * feature.xml to count how often each plugin is referenced and deletes only plugins used by a
 * single feature, then the feature directory. On AIX each plugin install or removal is also
 * recorded with vpdadd or vpddel, which read PRODUCT_ID and AIX_DEST_DIR, so those must be set
 * first.
 */
package com.ibm.idf.dsl;

import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.MRIUtil;
import com.ibm.idf.util.XMLParser;
import com.ibm.idf.util.ZipUtil;
import com.ibm.wizard.platform.aix.AixExecCmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * Local Directory Site
 */
public class LocalSite extends Site {

    public final static String JAR_FILE_EXTENSION = ".jar";
    public final static String FEATURE_FILE = "feature.xml";
    public final static String URL_PROTOCOL_FILE = "file:";

    /**
     * No default is assigned; if left unset, string concatenation in the VPD commands inserts the
     * text "null".
     */
    public static String PRODUCT_ID;
    public static String AIX_DEST_DIR;

    /**
     * The flag constants carry spaces on both sides so that plain concatenation in registerVPD and
     * unregisterVPD keeps the command tokens separated.
     */
    private static final String VPDADD = "/usr/sbin/vpdadd ";
    private static final String VPDDEL = "/usr/sbin/vpddel ";
    private static final String FLAG_FEATURE = " -f ";
    private static final String FLAG_VERSION = " -v ";
    private static final String FLAG_DESTDIR = " -D ";
    private static final String FLAG_DESCRIPTION = " -I ";

    private static final String IBM_PREFIX = "com.ibm.";

    private File location = null;

    public LocalSite(File location) {
        this.location = location;
    }

    public File getLocation() {
        return this.location;
    }

    /**
     * Because overwrite is false, a feature whose key directory already exists is left untouched.
     */
    public void updateFeature(Feature feature) throws Exception {
    
        LogUtil.warning("Method not implemented, simply installing the new feature");
        installFeature(feature, false);
    }

    /**
     * Install a feature to this local site
     * 
     * @param feature
     * @throws Exception
     */
    public void installFeature(Feature feature, boolean overwrite) throws Exception {
        // Declared outside the try so the catch block can delete whatever directory was created.
        File featureDirectory = null;

        try {
            String id = feature.key();

            // create the feature dir
            File featuresDir = new File(getLocation(), "features");
            featureDirectory = new File(featuresDir, id);

            LogUtil.info("Feature ID(" + id + ") Exists(" + featureDirectory.exists() + ") Overwrite(" + overwrite + ")");
            // The directory is created before downloading because installZip writes the jar into
            // it and unpacks there.
            if (!featureDirectory.exists() || overwrite) {
                featureDirectory.mkdirs();
                URL updateSite = feature.getUpdateSite();
                // download the feature jar
                String fileName = id + JAR_FILE_EXTENSION;
                // For example, a feature with id a.b and version 1.0 is fetched from
                // <updateSite>/features/a.b_1.0.jar.
                URL featureURL = Site.createURL(updateSite.toString() + "/" + "features" + "/" + fileName);

                installZip(featureURL, featureDirectory, fileName);

                // Plugins are fetched from the same update site as the feature and inherit its
                // overwrite flag.
                Plugin[] plugins = feature.getPlugins();
                for (int i = 0; i < plugins.length; i++) {
                    installPlugin(updateSite, plugins[i], overwrite);
                }

                LogUtil.info("Installed " + feature.toString());
                Log.info("Installed " + feature.toString());
            }
        } catch (Exception e) {
            // On any failure the feature directory is deleted, including one that already existed
            // when overwrite was true; plugins installed before the failure stay in place.
            LogUtil.error("Error installing " + feature.toString(), e);
            Log.error("Error installing " + feature.toString(), e);

            // clean up the directory
            if (featureDirectory != null) {
                FileUtil.deleteDir(featureDirectory);
            }

            // rethrow the exception
            throw e;
        }
    }

    /**
     * Mirrors installFeature for one plugin, placing it under plugins/<key> and registering it
     * with VPD once it is unpacked.
     */
    private void installPlugin(URL updateSite, Plugin p, boolean overwrite) throws Exception {
        File pluginDirectory = null;
        try {
            String id = p.key();

            // create plugin dir
            File pluginsDir = new File(getLocation(), "plugins");
            pluginDirectory = new File(pluginsDir, id);

            LogUtil.info("Plugin ID(" + id + ") Exists(" + pluginDirectory.exists() + ") Overwrite(" + overwrite + ")");
            if (!pluginDirectory.exists() || overwrite) {
                pluginDirectory.mkdirs();

                // get the plugin
                String fileName = id + JAR_FILE_EXTENSION;
                URL url = Site.createURL(updateSite.toString() + "/" + "plugins" + "/" + fileName);

                // A failed download or unpack is retried once; a second failure goes to the outer
                // catch, which removes the plugin directory.
                try {
                    installZip(url, pluginDirectory, fileName);
                } catch (Exception e) {
                    // first attempt failed, so try once more
                    LogUtil.warning("Unable to install zip, " +
                    				"trying again.");

                    installZip(url, pluginDirectory, fileName);
                }
                // Reached only after a successful unpack, so VPD entries are added only for
                // plugins that are on disk.
                registerVPD(p);
                LogUtil.info("Installed " + p.toString());
            }
        } catch (Exception e) {
            LogUtil.error("Error installing " + p.toString(), e);
            if (pluginDirectory != null && pluginDirectory.exists()) {
                FileUtil.deleteDir(pluginDirectory);
            }

            throw e;
        }
    }

    /**
     * Copies the URL's content into directory/fileName, extracts every entry into the same
     * directory, then deletes the jar, leaving only the unpacked files.
     */
    private void installZip(URL urlFile, File directory, String fileName) throws Exception {
        InputStream is = null;
        OutputStream os = null;
        ZipFile zipFile = null;

        try {
            File file = new File(directory, fileName);

            // A leftover jar from an earlier attempt is removed so the copy starts from an empty
            // file.
            if (file.exists()) {
                file.delete();
            }

            // The output file is opened before connecting, so a connection failure leaves an empty
            // jar behind; callers clean it up by deleting the whole directory.
            os = new FileOutputStream(file);

            // connect to the URL before copying the file
            URLConnection uConn = urlFile.openConnection();
            try {
                uConn.connect();
            } catch (Exception e) {
                LogUtil.error("connection error! " + urlFile.toString(), e);
                throw e;
            }
            is = uConn.getInputStream();

            try {
                FileUtil.copyFile(is, os);
            } catch (Exception e) {
                LogUtil.error("Error installing zip, the URL may be invalid or file reading error! " + urlFile.toString(), e);
                throw e;
            }

            // Both streams are closed before the ZipFile is opened so the jar is completely
            // written to disk.
            is.close();
            os.close();

            zipFile = new ZipFile(file);
            ZipUtil.extractAll(zipFile, directory, false);

            zipFile.close();
            // Nulling the reference keeps the finally block from closing the ZipFile a second
            // time.
            zipFile = null;
            file.delete();
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }

            if (is != null) {
                is.close();
            }

            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Uninstall a feature from this local site
     * 
     * @param feature
     * @throws Exception
     */
    public void uninstallFeature(Feature feature) throws Exception {
        try {

            // A missing feature directory is only logged; processing of its plugins continues.
            File file = new File(
                getLocation().getPath() + File.separator + "features",
                feature.key());
            if (!file.exists()) {
                LogUtil.warning("Feature does not exist: " + feature.toString());
            }

            // load the dependencies
            Hashtable hashtable = loadPluginDependencies();

            // uninstall the plugins
            Plugin[] plugins = feature.getPlugins();

            for (int i = 0; i < plugins.length; i++) {
                Plugin p = plugins[i];

                // With features A and B both listing p_1.0, its count is 2 and it is kept; q_1.0
                // listed only by A has count 1 and is removed. A plugin with no count at all is
                // also kept.
                Integer integer = (Integer) hashtable.get(p.key());
                if (integer != null && integer.intValue() == 1) {
                    // only uninstall if it's dependency count is 1, meaning
                    // it is only required by one feature
                    uninstallPlugin(p);
                } else {
                    LogUtil.info("Required " + p.toString());
                }
            }

            // then uninstall the feature after all its plugins have been
            // uninstalled
            if (!FileUtil.deleteDir(file)) {
                throw new IOException("Error deleting directory: " + file.getPath());
            }

            LogUtil.info("Uninstalled " + feature.toString());
            Log.info("Uninstalled " + feature.toString());

        } catch (Exception e) {
            LogUtil.error("Error uninstalling " + feature.toString(), e);
            Log.error("Error uninstalling " + feature.toString(), e);

            throw e;
        }
    }

    /**
     * Uninstall smaller versions of the given feature in the target location, if it exists
     * 
     * @param feature
     * @throws Exception
     */ 
    public void uninstallDownlevelFeatures(Feature feature) throws Exception {
        // The installed list is read once up front, but each uninstallFeature call recounts
        // dependencies from disk, so later removals see earlier ones. Ids match
        // case-insensitively, and an installed copy is removed when RemoteSite.isLarger ranks the
        // given feature's version above it.
        List installedFeatures = getFeatures();
        for (int i = 0; i < installedFeatures.size(); i++) {
            Feature installedFeature = (Feature) installedFeatures.get(i);
            if (installedFeature.getId().equalsIgnoreCase(feature.getId())
                    && RemoteSite.isLarger(feature.getVersion(),
                                           installedFeature.getVersion())) {
                // uninstall the smaller version of the feature
                uninstallFeature(installedFeature);
            }
        }
    }
    
    
    /**
     * Get a list of features installed in this site
     */
    @Override
    public List getFeatures() throws Exception {
        // Features are discovered from the directories under features; a directory without a
        // feature.xml is skipped, and a missing features directory makes listFiles return null,
        // giving an empty list.
        List features = new ArrayList();

        try {
            // get all the features from this local site location
            File dir = new File(getLocation().getPath() + File.separator + "features");
            File[] files = dir.listFiles();

            // for each directory in files, create a feature object from the
            // feature.xml
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // load the feature.xml
                    File f = new File(files[i], FEATURE_FILE);
                    if (f.exists()) {
                        // The file: URL is built from the raw path so XMLParser can read the
                        // descriptor like a remote one; loadFeature fills the new Feature from its
                        // root element.
                        URL featureURL = Site.createURL(URL_PROTOCOL_FILE + f.getPath());
                        Feature feature = new Feature();

                        loadFeature(feature, XMLParser.parse(featureURL, false, XMLParser.UTF8).getDocumentElement());

                        features.add(feature);
                    }
                }
            }

            LogUtil.info("Total Features: " + features.size());
        } catch (Exception e) {
            LogUtil.error("Error loading features", e);
            throw e;
        }

        return features;
    }

    /**
     * Even when the plugin directory is already gone, unregisterVPD still runs so the VPD entry is
     * removed.
     */
    private void uninstallPlugin(Plugin p) throws Exception {
        try {
            String id = p.key();
            File pluginDirectory = new File(getLocation().getPath() + File.separator + "plugins", id);

            if (!pluginDirectory.exists()) {
                LogUtil.warning("Plugin does not exist " + p.toString());
            } else {
                if (!FileUtil.deleteDir(pluginDirectory)) {
                    throw new IOException("Unable to delete directory: " + pluginDirectory.getPath());
                }
                LogUtil.info("Uninstalled " + p.toString());
            }

            unregisterVPD(p);

        } catch (Exception e) {
            LogUtil.error("Error uninstalling " + p.toString(), e);
            throw e;
        }
    }

    /**
     * look for the highest version of a plugin where id contains idFilter. Uses
     * the direcotry name to determine the version
     * 
     * @param idFilter
     * @return Name of the plugin with the highest version. Null if none is
     *         found
     * @throws Exception
     */ 
    public String getLargestVersionPlugin(String idFilter) throws Exception {
        // Starting at "0" means a candidate is picked only if RemoteSite.isLarger ranks its
        // version above "0" or above the best found so far.
        String version = "0";
        String plugin = null;
        try {
            File pluginDirectory = new File(getLocation(), "plugins");
            File files[] = pluginDirectory.listFiles();

            for (int i = 0; files != null && i < files.length; i++) {
                File currentFile = files[i];

                // directory names have the form <id>_<version>
                String pluginName = currentFile.getName();
                // The filter is a substring test, so "core" also matches a directory such as
                // x.corelib_2.0.
                if (currentFile.isDirectory() && pluginName.indexOf(idFilter) != -1) {
                    // The version is the text after the last underscore, so "a.core_1.2" yields
                    // "1.2"; a name without an underscore yields the whole name.
                    String pluginVersion = pluginName.substring(pluginName.lastIndexOf('_') + 1);
                    if (RemoteSite.isLarger(pluginVersion, version)) {
                        plugin = pluginName;
                        version = pluginVersion;
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.error("Error finding plugin: " + idFilter, e);
            throw e;
        }

        LogUtil.info("Largest plugin: " + plugin);
        return plugin;
    }

    /**
     * load all the plugins in the feature directories to calculate the number
     * of features that use a plugin
     * : key = plugin key, value = the number of times a plugin is required by features
     */
    protected Hashtable loadPluginDependencies() throws Exception {
        // Counts are kept per plugin key; a feature that lists the same plugin twice adds two to
        // its count.
        Hashtable pluginDependencies = new Hashtable();

        List features = getFeatures();

        for (int i = 0; i < features.size(); i++) {
            Feature feature = (Feature) features.get(i);
            Plugin[] plugins = feature.getPlugins();
            for (int j = 0; j < plugins.length; j++) {
                Plugin plugin = plugins[j];
                String key = plugin.key();

                Integer integer = (Integer) pluginDependencies.get(key);
                if (integer == null) {
                    integer = new Integer(1);
                } else {
                    integer = new Integer(integer.intValue() + 1);
                }

                pluginDependencies.put(key, integer);
            }
        }

        return pluginDependencies;
    }

    /**
     * Runs only when os.name contains "AIX" in any case. For a plugin com.ibm.x.y version 1.0
     * whose last segment is not a language, the command becomes vpdadd with -f
     * PRODUCT_ID.EN_US.x.y, -v 1.0, -D AIX_DEST_DIR and -I com.ibm.x.y.
     */
    private void registerVPD(Plugin p) throws Exception {
        String osName = System.getProperty("os.name");

        if (osName.toUpperCase().indexOf("AIX") < 0)
            return; // do nothing unless AIX

        String fullPluginID = p.getId();
        String version = p.getVersion();

        String cmd = VPDADD;

        cmd += FLAG_FEATURE;
        cmd += PRODUCT_ID + "." + convertPluginId(fullPluginID);
        cmd += FLAG_VERSION;
        cmd += version;
        cmd += FLAG_DESTDIR;
        cmd += AIX_DEST_DIR;
        cmd += FLAG_DESCRIPTION;
        cmd += fullPluginID;

        LogUtil.info(cmd);
        AixExecCmd vpdAdd = new AixExecCmd(cmd);
        // A non-zero exit is only logged, so the plugin install still counts as successful.
        if (vpdAdd.getResult() != 0) {
            LogUtil.error(new Exception(vpdAdd.getErrorMessage()));
        }
    }

    /**
     * Builds the same -f, -v and -D arguments as registerVPD, without the description flag, so
     * both commands name the same VPD entry.
     */
    private void unregisterVPD(Plugin p) throws Exception {
        String osName = System.getProperty("os.name");

        if (osName.toUpperCase().indexOf("AIX") < 0)
            return; // do nothing unless AIX...

        String fullPluginID = p.getId();
        String version = p.getVersion();

        String cmd = VPDDEL;
        cmd += FLAG_FEATURE;
        cmd += PRODUCT_ID + "." + convertPluginId(fullPluginID);
        cmd += FLAG_VERSION;
        cmd += version;
        cmd += FLAG_DESTDIR;
        cmd += AIX_DEST_DIR;

        LogUtil.info(cmd);
        AixExecCmd vpdDel = new AixExecCmd(cmd);
        // As with registration, a failed vpddel is logged and not thrown, so uninstalling
        // continues.
        if (vpdDel.getResult() != 0) {
            LogUtil.error(new Exception(vpdDel.getErrorMessage()));
        }
    }

    /**
     * If it is a IBM plugin then the prefix com.ibm will be stripped off
     */
    private String convertPluginId(String plugin) {
        String prefix;
        String id = plugin;
        // The last segment is taken from the unmodified id, before the com.ibm. prefix is removed.
        String country = plugin.substring(plugin.lastIndexOf('.') + 1);
        // For IBM plugins, remove "com.ibm.". NON-IBM plugins, leave it as
        // is.
        if (id.startsWith(IBM_PREFIX)) {
        	id = id.substring(IBM_PREFIX.length());
        }

        // If the last segment of the id is a valid language
        // code then convert the language to uppercase. Otherwise
        // use US.
        //
        if (MRIUtil.isValidLanguageCode(MRIUtil.getLanguageCode(country))) {
            // When that segment names a language, it becomes the prefix and is dropped from the
            // id, so the language appears only once in the result.
            prefix = MRIUtil.getLanguageCode(country).toUpperCase();
            // Strip off the last segment of the id.
            id = id.substring(0, id.lastIndexOf('.'));
        } else {
            // Locale.US.toString() is "en_US", so the fallback prefix is "EN_US"; com.ibm.foo.bar
            // then becomes EN_US.foo.bar.
            prefix = Locale.US.toString().toUpperCase();
        }

        return prefix + "." + id;
    }
}
