/*
 * Lays out a product build tree on disk for tests: plugin jars, resource bundles, a framework
 * folder, SETUP.JAR and a configuration XML. The constructor fills the properties map with
 * defaults and creates a shared jvm folder. Nothing is written to config.properties until
 * writeProperties is called, so callers can change properties first. standard chains plugin,
 * labels, framework, setup and config to build a four-feature product. All jars come from jar(),
 * whose stored entries make the size of each jar follow from its content.
 */
package com.ibm.idf.dsl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes a build folder as a user lays it out for BuildUtil: source/config (config.properties and
 * the ProductResources bundles), source/site/eclipse/plugins, the framework folder eclipse/ made
 * from the help framework stand-in, SETUP.JAR and the configuration XML.
 */
public class BuildFixture
{
	/** Stored (not deflated) bytes per plugin jar entry, so jar sizes are predictable. */
	public static final int PLUGIN_BYTES = 20000;

	public final File folder;
	public final File source;
	public final File config;
	/**
	 * Insertion order is kept, so the config.properties lines come out in the order the
	 * constructor adds them.
	 */
	public final Map<String, String> properties = new LinkedHashMap<>();

	public BuildFixture(File folder, String productId, String prefix) throws IOException
	{
		this.folder = folder;
		this.source = new File(folder, "source");
		this.config = new File(folder, "config.xml");
		properties.put("product_id", productId);
		properties.put("product_featurePrefix", prefix);
		properties.put("product_primaryPlugin", prefix + ".core");
		// The install site is a file: URL of the folder that plugin() writes its jars into.
		properties.put("product_siteInstall", "file:" + new File(source, "site/eclipse").getAbsolutePath());
		properties.put("product_siteUpdate", "http://localhost:1/site");
		properties.put("product_website", "http://localhost:1/" + productId);
		properties.put("wizard_mri", "ProductResources");
		properties.put("wizard_languages", "false");
		// Calling jvmFolder here creates a jvm folder in the parent of folder, so fixtures with
		// the same parent share one.
		properties.put("java_location", jvmFolder(folder).getAbsolutePath());
		properties.put("combined_feature", "");
		properties.put("aix_installpPackage", "false");
		properties.put("aix_installpPackageInstall", "");
		properties.put("PRODUCT_NAME_VERSION", productId + " 1.0");
	}

	/** The standard product: a primary feature, two features sharing a plugin, and one alone. */
	public static BuildFixture standard(File folder, String productId, String prefix, String size) throws IOException
	{
		// guide and ref both list the shared plugin. The .de plugins are written as jars but no
		// feature in the XML names them, and guide.de has version 1.0.1 while the others have
		// 1.0.0.
		BuildFixture f = new BuildFixture(folder, productId, prefix);
		f.plugin(prefix + ".core", "1.0.0");
		f.plugin(prefix + ".core.de", "1.0.0");
		f.plugin(prefix + ".guide", "1.0.0");
		f.plugin(prefix + ".guide.de", "1.0.1");
		f.plugin(prefix + ".shared", "1.0.0");
		f.plugin(prefix + ".ref", "1.0.0");
		f.plugin(prefix + ".tools", "1.0.0");
		// The suffix "" writes the base bundle and "_de" writes the German one. Their FEATURE_*
		// keys match the label attributes in the XML below.
		f.labels("", "Core", "User guide", "Reference", "Tools");
		f.labels("_de", "Kern", "Handbuch", "Referenz", "Werkzeuge");
		f.framework();
		f.setup();
		// The size argument goes into the cd build's size attribute unchanged. The stack names
		// eclipse, config and SETUP.JAR, which framework, labels and setup create under source.
		f.config("<config>\n"
				+ " <build id=\"update\" type=\"update\"><site name=\"main\"/></build>\n"
				+ " <build id=\"cd\" type=\"cd\" size=\"" + size + "\"><site name=\"main\"/>\n"
				+ "  <stack structure=\"true\"><file name=\"eclipse\"/><file name=\"config\"/><file name=\"SETUP.JAR\"/></stack></build>\n"
				+ " <site id=\"main\">\n"
				+ "  <feature id=\"" + prefix + ".core\" label=\"FEATURE_CORE\" primary=\"true\"><plugin id=\"" + prefix + ".core\" default=\"true\"/></feature>\n"
				+ "  <feature id=\"" + prefix + ".guide\" label=\"FEATURE_GUIDE\"><plugin id=\"" + prefix + ".guide\"/><plugin id=\"" + prefix + ".shared\"/></feature>\n"
				+ "  <feature id=\"" + prefix + ".ref\" label=\"FEATURE_REF\"><plugin id=\"" + prefix + ".ref\"/><plugin id=\"" + prefix + ".shared\"/></feature>\n"
				+ "  <feature id=\"" + prefix + ".tools\" label=\"FEATURE_TOOLS\"><plugin id=\"" + prefix + ".tools\"/></feature>\n"
				+ " </site>\n</config>\n");
		return f;
	}

	/** A plugin jar with one incompressible entry and a plugin_customization.ini. */
	public File plugin(String id, String version) throws IOException
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		byte[] data = new byte[PLUGIN_BYTES];
		// The seed is the hash of id plus version, so a given plugin gets the same bytes on every
		// run while different plugins differ. For "p.core" and "1.0.0" the seed is
		// "p.core1.0.0".hashCode().
		new Random((id + version).hashCode()).nextBytes(data);
		entries.put("doc/" + id + ".bin", data);
		entries.put("plugin_customization.ini", ("# " + id + "\n").getBytes(StandardCharsets.UTF_8));
		// The jar is named id_version.jar, for example p.core_1.0.0.jar.
		File jar = new File(source, "site/eclipse/plugins/" + id + "_" + version + ".jar");
		jar(jar, entries);
		return jar;
	}

	/** ProductResources[suffix].properties with the feature labels and the wizard keys. */
	public void labels(String suffix, String core, String guide, String ref, String tools) throws IOException
	{
		// Only the four feature labels vary between bundles; each bundle gets the same English
		// wizard texts.
		write(new File(source, "config/mri/ProductResources" + suffix + ".properties"),
				"FEATURE_CORE=" + core + "\nFEATURE_GUIDE=" + guide + "\nFEATURE_REF=" + ref + "\nFEATURE_TOOLS=" + tools + "\n"
				+ "D.LOAD_PROGRESS.EXAMINE_AVAILABLE=Examining the available features\n"
				+ "PLEASE_WAIT_DOTS=Please wait...\nSTATUS_COPYING=Copying {0}\nSTATUS_REMOVING=Removing {0}\n"
				+ "MESSAGE.INDEXING=Building the indexes\nSIZE_MB=MB\nerror=Error:\n"
				+ "D.FEATURE_CUSTOM.SELECT_ALL=Select all\nD.FEATURE_CUSTOM.DESELECT_ALL=Deselect all\n"
				+ "D.FEATURE_CUSTOM.SIZE_FIELD=Total size: {0}\n"
				+ "ERROR.CONNECTION=The update server cannot be reached.\n"
				+ "ERROR.CONNECTION_LOST=The connection was lost. Try again?\n"
				+ "MESSAGE.UPDATES_NONE=No updates are available.\n"
				+ "YES=Yes\nNO=No\nOK=OK\nCANCEL=Cancel\n"
				+ "MESSAGE.INSERT_CD=Insert the {0} CD.\nMESSAGE.INSERT_CD_NUMBER=Insert {0} CD {1}.\n"
				+ "ERROR.FIND_CD=The {0} CD was not found.\nERROR.FIND_CD_NUMBER={0} CD {1} was not found.\n"
				+ "MESSAGE.INSERT_DVD=Insert the {0} DVD.\nMESSAGE.INSERT_DVD_NUMBER=Insert {0} DVD {1}.\n"
				+ "ERROR.FIND_DVD=The {0} DVD was not found.\nERROR.FIND_DVD_NUMBER={0} DVD {1} was not found.\n"
				+ "I.PROGRESS.AIX=Demo documentation\n");
	}

	/** eclipse/ with .eclipseproduct, startup.jar and the help base plugin from the stand-in classes. */
	public void framework() throws IOException
	{
		File eclipse = new File(source, "eclipse");
		write(new File(eclipse, ".eclipseproduct"), "name=Help framework\nversion=3.2.0\n");
		// startup.jar gets the class files of org/eclipse/core/launcher, and the help base jar
		// gets those of org/eclipse/help/standalone, both read by classes().
		jar(new File(eclipse, "startup.jar"), classes("org/eclipse/core/launcher"));
		jar(new File(eclipse, "plugins/org.eclipse.help.base_3.2.0.jar"), classes("org/eclipse/help/standalone"));
	}

	public void setup() throws IOException
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("setup.txt", "wizard".getBytes(StandardCharsets.UTF_8));
		jar(new File(source, "SETUP.JAR"), entries);
	}

	public void config(String xml) throws IOException
	{
		write(config, xml);
	}

	/** Writes source/config/config.properties from {@link #properties}. */
	public void writeProperties() throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : properties.entrySet())
			text.append(e.getKey()).append('=').append(e.getValue().replace("\\", "\\\\")).append('\n');
		write(new File(source, "config/config.properties"), text.toString());
	}

	/** A JVM folder whose bin/javaw and bin/java link to the running java, as the scripts need. */
	public static File jvmFolder(File parent) throws IOException
	{
		File jvm = new File(parent.getParentFile(), "jvm");
		File bin = new File(jvm, "bin");
		// The links are made only when bin is missing, so later calls reuse them.
		// createSymbolicLink throws on a file system without symbolic links.
		if (!bin.exists()) {
			bin.mkdirs();
			Path java = new File(System.getProperty("java.home"), "bin/java").toPath();
			Files.createSymbolicLink(new File(bin, "javaw").toPath(), java);
			Files.createSymbolicLink(new File(bin, "java").toPath(), java);
		}
		return jvm;
	}

	/** The class files of one package folder of the compiled stand-ins. */
	private static Map<String, byte[]> classes(String packageFolder) throws IOException
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		File classes;
		try {
			// This finds the location the Infocenter class was loaded from. toURI turns escaped
			// characters such as %20 back into plain path characters.
			classes = new File(org.eclipse.help.standalone.Infocenter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IOException(e);
		}
		File[] files = new File(classes, packageFolder).listFiles();
		for (File file : files)
			entries.put(packageFolder + "/" + file.getName(), Files.readAllBytes(file.toPath()));
		return entries;
	}

	public static void jar(File jar, Map<String, byte[]> entries) throws IOException
	{
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				JarEntry entry = new JarEntry(e.getKey());
				// A STORED entry needs its size and CRC set before putNextEntry, or the stream
				// throws a ZipException. The stored data takes up exactly its length, so a
				// 20000-byte entry uses 20000 bytes plus headers.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(e.getValue().length);
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(e.getValue());
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(e.getValue());
				out.closeEntry();
			}
		}
	}

	public static void write(File file, String text) throws IOException
	{
		file.getParentFile().mkdirs();
		// Files.write replaces any existing file with the new text.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
