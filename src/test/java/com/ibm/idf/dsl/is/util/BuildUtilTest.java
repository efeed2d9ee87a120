/*
 * Runs the build tool on fixture build folders and reads what it produced. main() passes five
 * arguments (build folder, language list, config file, build id, show-errors flag) to
 * BuildUtil.main, which reports failures in build.log. assertFails runs a BuildUtil directly so
 * that its exception can be checked. An "update" build is read back through RemoteSite, and a "cd"
 * build through MediaSite and its stack spec XML. The helpers key features by id and plugins by
 * id_version, with the "com.demo" prefix added by set() and ids().
 */
package com.ibm.idf.dsl.is.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.idf.dsl.BuildFixture;
import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.MediaFeature;
import com.ibm.idf.dsl.MediaSite;
import com.ibm.idf.dsl.Plugin;
import com.ibm.idf.dsl.RemoteSite;
import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** The build tool (PROJECT.md jobs 1-3) run through BuildUtil on build folders written by BuildFixture. */
public class BuildUtilTest
{
	/**
	 * Product prefix. set() and ids() put it in front of short names.
	 */
	private static final String P = "com.demo";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updateSiteBuild() throws Exception
	{
		BuildFixture f = fixture();
		main(f, "en,de", "update", "true");
		Map<String, Feature> fs = remote(site(f));
		// Two languages times four features give eight features, each as one jar in features.
		assertEquals(ids("", ".de"), fs.keySet());
		assertEquals(8, new File(site(f), "features").list().length);
		assertTrue(fs.get(P + ".core").isPrimary());
		Feature guide = fs.get(P + ".guide");
		assertEquals("User guide", guide.getLabel());
		assertEquals(set("guide_1.0.0", "shared_1.0.0"), keys(guide));
		Plugin shared = plugin(guide, P + ".shared");
		// The recorded download size must equal the plugin jar's length on disk.
		assertEquals(new File(site(f), "plugins/" + shared.key() + ".jar").length(), shared.getDownloadSize());
		assertTrue(shared.getInstallSize() >= BuildFixture.PLUGIN_BYTES);
		try (JarFile jar = new JarFile(new File(site(f), "features/" + guide.key() + ".jar"))) {
			String xml = new String(jar.getInputStream(jar.getEntry("feature.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// Each feature jar's feature.xml carries the update site entry, so installed features
			// can be updated from the site.
			assertTrue(xml, xml.contains("<update label=\"Update Site\" url=\"http://localhost:1/site\"/>"));
		}
	}

	@Test
	public void mediaBuild() throws Exception
	{
		BuildFixture f = fixture();
		main(f, "en,de", "cd", "true");
		MediaSite all = new MediaSite(url(site(f)));
		assertEquals("demo:cd:1", all.getMediaId());
		Map<String, Feature> fs = byId(all.getFeatures());
		assertEquals(ids("", ".de"), fs.keySet());
		// Any two features that share a plugin must sit on the same medium. At least two media
		// must be used.
		Set<String> media = new TreeSet<>(), seen = new TreeSet<>();
		for (Feature a : fs.values()) {
			media.add(mid(a));
			for (Feature b : fs.values())
				if (!Collections.disjoint(keys(a), keys(b))) assertEquals(a + " / " + b, mid(a), mid(b));
		}
		assertTrue(media.toString(), media.size() >= 2);
		for (String m : media) {
			assertTrue(m, m.matches("demo:cd:\\d+"));
			File dir = tmp.newFolder();
			// m.substring(8) strips "demo:cd:" (8 characters), so medium demo:cd:2 maps to
			// site2.xml. Each such file must list only its own medium's features, and together
			// they must cover all ids.
			Files.copy(new File(site(f), "site" + m.substring(8) + ".xml").toPath(), new File(dir, "site.xml").toPath());
			MediaSite one = new MediaSite(url(dir));
			assertEquals(m, one.getMediaId());
			for (Object o : one.getFeatures()) {
				assertEquals(m, mid((Feature) o));
				seen.add(((Feature) o).getId());
			}
		}
		assertEquals(fs.keySet(), seen);
	}

	@Test
	public void stackSpecWithStructure() throws Exception
	{
		BuildFixture f = fixture();
		main(f, "en,de", "cd", "true");
		File images = new File(f.folder, "images"), spec = new File(images, "cd_image_spec.xml");
		assertEquals(spec.getPath(), read(new File(images, "media.spec")).trim());
		Element root = XMLParser.parse(spec, false, XMLParser.UTF8).getDocumentElement();
		assertEquals("CD", DOMUtil.getChild(root, "commonInfo").getAttribute("mediaType"));
		// Starts with demo:cd:1 because the first volume is expected even if no feature is placed
		// on it.
		Set<String> media = new TreeSet<>(Collections.singleton("demo:cd:1")), volumes = new TreeSet<>();
		for (Object o : new MediaSite(url(site(f))).getFeatures()) media.add(mid((Feature) o));
		for (Element v : DOMUtil.getChildren(root, "volume")) {
			String id = v.getAttribute("id");
			volumes.add(id);
			assertEquals("demo:cd:" + v.getAttribute("number"), id);
			Set<String> listed = new TreeSet<>();
			for (Element e : DOMUtil.getChildren(v, "entry")) {
				String name = e.hasAttribute("filename") ? e.getAttribute("filename") : new File(e.getAttribute("sourceLocation")).getName();
				// The regex removes a leading slash and any slash followed by another one, so
				// "/a//b" becomes "a/b" before comparing with the files on disk.
				listed.add((e.getAttribute("mediaPath") + "/" + name).replaceAll("^/|/(?=/)", ""));
			}
			// Volume demo:cd:2 is written to the folder demo_cd_2. Its listed entries must match
			// the files there exactly.
			File dir = new File(images, id.replace(':', '_'));
			assertEquals(id, files(dir), listed);
			assertTrue(listed.contains("SETUP.JAR"));
			boolean first = id.equals("demo:cd:1");
			if (first) assertTrue(listed.containsAll(Arrays.asList("eclipse/startup.jar", "config/config.properties")));
			MediaSite ms = new MediaSite(url(new File(dir, "site/eclipse")));
			assertEquals(id, ms.getMediaId());
			List<?> onSite = ms.getFeatures();
			// The first volume's site lists all eight features. Only features whose medium is this
			// volume must have their feature and plugin jars in the volume.
			if (first) assertEquals(8, onSite.size());
			for (Object o : onSite) {
				Feature ft = (Feature) o;
				if (!first) assertEquals(id, mid(ft));
				if (!id.equals(mid(ft))) continue;
				assertTrue(listed.contains("site/eclipse/features/" + ft.key() + ".jar"));
				for (Plugin p : ft.getPlugins()) assertTrue(p.key(), listed.contains("site/eclipse/plugins/" + p.key() + ".jar"));
			}
		}
		assertEquals(media, volumes);
	}

	/** Default and language plugins, fragments, the feature version, language suffixes and the site's languages. */
	@Test
	public void featureRulesAndLanguages() throws Exception
	{
		BuildFixture f = fixture();
		f.plugin(P + ".core", "1.0.9");
		f.plugin(P + ".core.de", "1.0.10");
		f.labels("_pt_BR", "Nucleo", "Guia", "Referencia", "Ferramentas");
		// "pt.BR" on the command line becomes the suffix ".pt.BR" in ids and "pt_BR" as a
		// language.
		main(f, "en,de,pt.BR", "update", "true");
		assertEquals("en,de,pt_BR", XMLParser.parse(new File(site(f), "site.xml"), false, XMLParser.UTF8).getDocumentElement().getAttribute("language"));
		Map<String, Feature> fs = remote(site(f));
		assertEquals(ids("", ".de", ".pt.BR"), fs.keySet());
		Feature core = fs.get(P + ".core"), de = fs.get(P + ".core.de"), pt = fs.get(P + ".core.pt.BR");
		assertEquals(Arrays.asList("en", "de", "pt_BR"), Arrays.asList(core.getLanguage(), de.getLanguage(), pt.getLanguage()));
		assertEquals("Nucleo", pt.getLabel());
		// A default feature holds the default plugin only. A language feature adds its language
		// plugin when one exists (core.de) and takes that plugin's version: 1.0.10 here, not
		// core's 1.0.9. pt has no pt plugin, so it holds core only.
		assertEquals(set("core_1.0.9"), keys(core));
		assertEquals(set("core_1.0.9"), keys(pt));
		assertEquals(set("core.de_1.0.10", "core_1.0.9"), keys(de));
		assertEquals("1.0.10", de.getVersion());
		assertEquals(set("guide_1.0.0", "shared_1.0.0"), keys(fs.get(P + ".guide.pt.BR")));
		Feature guideDe = fs.get(P + ".guide.de");
		assertEquals(set("guide.de_1.0.1", "guide_1.0.0", "shared_1.0.0"), keys(guideDe));
		assertEquals("1.0.1", guideDe.getVersion());
	}

	@Test
	public void showErrorsDecidesOnMissingAndUnusedPlugins() throws Exception
	{
		BuildFixture f = fixture();
		// An "en" only build leaves the de plugins unused, and with errors shown it fails naming
		// them.
		assertFails(f, "en", "update", "true", "Plugins exist that were not used", P + ".core.de,", P + ".guide.de,");
		// Adds to the config a plugin that does not exist.
		config(f, "<plugin id=\"" + P + ".tools\"/>", "<plugin id=\"" + P + ".tools\"/><plugin id=\"" + P + ".gone\"/>");
		assertFails(f, "en,de", "update", "true", SiteGenerator.ECLIPSE_PLUGIN_MISSING + P + ".gone");
		// With "false" the same problems are only logged as warnings, and the build completes.
		// tools keeps the plugin that exists.
		main(f, "en", "update", "false");
		String log = read(log(f));
		assertTrue(log.contains("WARNING " + SiteGenerator.ECLIPSE_PLUGIN_MISSING + P + ".gone"));
		assertTrue(log.contains("WARNING Plugin not used: " + P + ".core.de"));
		assertTrue(log.contains("Build Finished Successfully!"));
		assertEquals(set("tools_1.0.0"), keys(remote(site(f)).get(P + ".tools")));
	}

	@Test
	public void mediaPacking() throws Exception
	{
		BuildFixture f = fixture();
		long base = bytes(f);
		// groups {guide, ref, shared} ~61 KB, {core, core.de} ~41 KB, {tools} ~20 KB; 90 KB free on media 1
		config(f, "size=\"100000\"", size(base + 90000), "default=\"true\"/>", "default=\"true\"/><plugin id=\"" + P + ".core.de\"/>");
		main(f, "en", "cd", "false");
		Map<String, Feature> fs = byId(new MediaSite(url(site(f))).getFeatures());
		assertEquals(Arrays.asList("demo:cd:1", "demo:cd:1", "demo:cd:2", "demo:cd:1"),
				Arrays.asList(mid(fs.get(P + ".guide")), mid(fs.get(P + ".ref")), mid(fs.get(P + ".core")), mid(fs.get(P + ".tools"))));
		// 50000 bytes is less than the 61 KB group, so the group cannot be placed. A size one byte
		// below the stack files fails before any packing.
		config(f, size(base + 90000), size(50000));
		assertFails(f, "en", "cd", "false", "Group size is larger than media");
		config(f, size(50000), size(base - 1));
		assertFails(f, "en", "cd", "false", "too small for the Deployment Services files(" + base + ")");
	}

	@Test
	public void wrongArgumentCountAndUnknownBuild() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The usage text goes to System.out. It is captured and the real stream is restored in
		// finally.
		System.setOut(new PrintStream(buf, true));
		try {
			BuildUtil.main(new String[] { "a", "b", "c", "d" });
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().startsWith("Usage:  BuildUtil <build_folder>"));
		BuildFixture f = fixture();
		// An unknown build id makes main log a failure naming the id, and write no site.xml.
		main(f, "en,de", "nosuch", "true");
		String log = read(log(f));
		assertTrue(log, log.contains("ERROR Build Failed!") && log.contains("\"nosuch\""));
		assertFalse(new File(site(f), "site.xml").exists());
	}

	private BuildFixture fixture() throws IOException
	{
		// "100000" is the media size that mediaPacking replaces in the config.
		BuildFixture f = BuildFixture.standard(tmp.newFolder(), "demo", P, "100000");
		f.writeProperties();
		return f;
	}

	private static void main(BuildFixture f, String nl, String id, String se)
	{
		BuildUtil.main(new String[] { f.folder.getPath(), nl, f.config.getPath(), id, se });
	}

	private static void assertFails(BuildFixture f, String nl, String id, String se, String... parts)
	{
		try {
			new BuildUtil(f.folder.getPath(), nl, f.config.getPath(), id, se).run();
			fail("build " + id + " " + nl + " " + se + " passed");
		} catch (Exception e) {
			// String.valueOf guards against an exception with no message.
			for (String part : parts) assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(part));
		}
	}

	/** Rewrites the configuration, replacing each (old, new) pair of text. */
	private static void config(BuildFixture f, String... pairs) throws IOException
	{
		String xml = read(f.config);
		// Applied in order, each pair replacing every occurrence, so a later pair can edit text an
		// earlier one inserted.
		for (int i = 0; i < pairs.length; i += 2) xml = xml.replace(pairs[i], pairs[i + 1]);
		f.config(xml);
	}

	private static String size(long bytes)
	{
		return "size=\"" + bytes + "\"";
	}

	/** Bytes of the stack files (eclipse, config, SETUP.JAR). */
	private static long bytes(BuildFixture f) throws IOException
	{
		long n = 0;
		for (String name : new String[] { "eclipse", "config", "SETUP.JAR" })
			try (Stream<Path> s = Files.walk(new File(f.source, name).toPath())) {
				n += s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
			}
		return n;
	}

	private static Set<String> files(File dir) throws IOException
	{
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// Relative paths with forward slashes, so they compare with the spec entries on any
			// platform.
			return s.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString().replace('\\', '/'))
					.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	private static File site(BuildFixture f)
	{
		return new File(f.source, "site/eclipse");
	}

	private static File log(BuildFixture f)
	{
		return new File(f.folder, "build.log");
	}

	private static URL url(File dir) throws IOException
	{
		return dir.toURI().toURL();
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, Feature> remote(File site) throws Exception
	{
		return byId(new RemoteSite(url(site)).getFeatures());
	}

	private static Map<String, Feature> byId(List<?> features)
	{
		Map<String, Feature> map = new TreeMap<>();
		for (Object o : features) map.put(((Feature) o).getId(), (Feature) o);
		return map;
	}

	/** The ids of the four features with each language suffix. */
	private static Set<String> ids(String... suffixes)
	{
		Set<String> ids = new TreeSet<>();
		for (String id : new String[] { "core", "guide", "ref", "tools" })
			for (String suffix : suffixes) ids.add(P + "." + id + suffix);
		return ids;
	}

	/**
	 * Unlike the sets in the other tests, this one adds the product prefix to each name.
	 */
	private static Set<String> set(String... names)
	{
		Set<String> set = new TreeSet<>();
		for (String name : names) set.add(P + "." + name);
		return set;
	}

	private static Set<String> keys(Feature f)
	{
		Set<String> keys = new TreeSet<>();
		for (Plugin p : f.getPlugins()) keys.add(p.key());
		return keys;
	}

	private static Plugin plugin(Feature f, String id)
	{
		for (Plugin p : f.getPlugins())
			if (p.getId().equals(id)) return p;
		throw new AssertionError(id + " is not in " + f);
	}

	private static String mid(Feature f)
	{
		// Valid only for features read from a MediaSite.
		return ((MediaFeature) f).getMediaId();
	}
}
