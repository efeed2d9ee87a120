/*
 * Checks the wizard's install (task "I"), update ("P") and add/remove ("A") runs, its language
 * choice and its disc and connection prompts. Each test builds media or an update site with
 * BuildFixture and WizardFixture, loads a WizardExample, and runs it on a bounded worker thread.
 * It then checks the installed features and plugins folders and the database variables. After
 * load, the static FeatureAction.featureStates vector holds the loaded features, which tests read
 * and change directly. System.in, System.out and the default locale are swapped per test and put
 * back in cleanUp, which also stops every help server and HTTP server the test recorded.
 */
package com.ibm.idf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.idf.dsl.BuildFixture;
import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.MediaFeature;
import com.ibm.idf.dsl.Site;
import com.ibm.idf.dsl.is.action.FeatureAction;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.ibm.idf.dsl.is.util.ProductUtil;
import com.ibm.idf.util.FileUtil;
import com.installshield.product.ProductException;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wizard tasks update (P), add/remove (A), language choice and media/connection prompts, through WizardExample. */
public class WizardTasksTest
{
	/**
	 * Gives each test its own folders, so builds, installs and the registry of one test never meet
	 * another's.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Installs and servers are recorded as they are made, so cleanUp can stop their help servers
	 * and HTTP servers even after a failed assertion.
	 */
	private final List<File> installs = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Captured when JUnit creates the instance, which it does once per test method, so cleanUp
	 * restores exactly what this test replaced.
	 */
	private final InputStream in = System.in;
	private final PrintStream out = System.out;
	private final Locale locale = Locale.getDefault();
	/**
	 * The Answers stream set by the latest answer() call; tests read its asked count after a run.
	 */
	private Answers answers;

	@Before
	public void registry() throws Exception
	{
		// Points the registry at a fresh empty folder, so each test starts with no products
		// recorded.
		System.setProperty("idf.registry", tmp.newFolder("registry").getPath());
	}

	@After
	public void cleanUp()
	{
		System.setIn(in);
		System.setOut(out);
		Locale.setDefault(locale);
		// stopHelp acts only where the install holds the product file, so installs that never
		// completed are skipped.
		for (File install : installs)
			WizardFixture.stopHelp(install);
		for (HttpServer server : servers)
			server.stop(0);
	}

	@Test
	public void updateInstallsNewerLevelsOrSaysWhyNot() throws Exception
	{
		// the update site: guide 1.0.10 (numerically newer than the installed 1.0.9), ref 1.0.0 (older than the installed 1.0.1)
		BuildFixture newer = BuildFixture.standard(tmp.newFolder("update"), "demo", "com.demo", "1000000");
		newer.plugin("com.demo.guide", "1.0.10");
		// Port 0 lets the system pick a free port; serve records the server for cleanUp.
		HttpServer server = serve(WizardFixture.updateSite(newer, "en"), 0);
		BuildFixture f = BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1000000");
		// Removing the 1.0.0 guide jar leaves 1.0.9 as the only guide level in the installed
		// product.
		new File(f.source, "site/eclipse/plugins/com.demo.guide_1.0.0.jar").delete();
		f.plugin("com.demo.guide", "1.0.9");
		f.plugin("com.demo.ref", "1.0.1");
		// The installed product's update site is the server above, which offers guide 1.0.10 and
		// ref 1.0.0.
		f.properties.put("product_siteUpdate", WizardFixture.url(server));
		WizardExample installed = install(WizardFixture.media(f, "en"), null, null, null);
		assertEquals("ok", installed.database.getVariableValue("rt_status"));
		File install = eclipse(installed).getParentFile();
		File eclipse = eclipse(installed);
		// The startup script is deleted so the check after the update shows the update wrote it
		// again.
		new File(eclipse, "ic_startup.sh").delete();

		WizardExample update = installed("P", install);
		assertTrue(update.load());
		// Only guide is offered: 1.0.10 beats 1.0.9 segment by segment, though it would sort lower
		// as text, and ref 1.0.0 is below the installed 1.0.1.
		assertEquals(Arrays.asList("com.demo.guide_1.0.10=true"), selection());
		run(update);
		assertEquals("ok", update.database.getVariableValue("rt_status"));
		assertEquals(Arrays.asList("com.demo.core_1.0.0", "com.demo.guide_1.0.10", "com.demo.ref_1.0.1", "com.demo.tools_1.0.0"), list(eclipse, "features"));
		List<String> plugins = list(eclipse, "plugins");
		assertTrue(plugins.contains("com.demo.guide_1.0.10") && plugins.contains("com.demo.shared_1.0.0"));
		assertFalse(plugins.contains("com.demo.guide_1.0.9"));
		assertTrue(new File(eclipse, "ic_startup.sh").isFile());
		assertTrue(FrameworkUtil.isServerRunning(eclipse.getPath()));

		// A second update finds nothing newer; load returns false, yet the status stays ok because
		// this is not a failure.
		WizardExample none = installed("P", install);
		assertFalse(none.load());
		assertEquals("No updates are available.", none.database.getVariableValue("rt_message"));
		assertEquals("ok", none.database.getVariableValue("rt_status"));

		// With the server stopped, load fails with a message different from the no-updates case.
		server.stop(0);
		WizardExample unreachable = installed("P", install);
		assertFalse(unreachable.load());
		assertEquals("The update server cannot be reached.", unreachable.database.getVariableValue("rt_message"));
	}

	@Test
	public void addRemoveInstallsTheAddedAndUninstallsTheRemoved() throws Exception
	{
		// Tools is left out, so the add/remove panel starts with Tools unselected.
		WizardExample installed = install(WizardFixture.media(BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1000000"), "en"), "com.demo.tools", null, null);
		assertEquals("ok", installed.database.getVariableValue("rt_status"));
		File install = eclipse(installed).getParentFile();
		File eclipse = eclipse(installed);

		WizardExample addRemove = installed("A", install);
		assertTrue(addRemove.load());
		assertEquals(Arrays.asList("com.demo.core_1.0.0=true", "com.demo.ref_1.0.0=true", "com.demo.tools_1.0.0=false", "com.demo.guide_1.0.0=true"), selection());
		for (Object o : FeatureAction.featureStates) {
			FeatureState state = (FeatureState) o;
			assertEquals(state.isInstalled(), state.isSelected());
		}
		// Each click toggles its row: Tools becomes selected and Reference unselected, so the run
		// should add tools and remove ref.
		JTree tree = find((Component) addRemove.panel().getNativeComponent());
		click(tree, "Tools");
		click(tree, "Reference");
		run(addRemove);
		assertEquals("ok", addRemove.database.getVariableValue("rt_status"));
		assertEquals(Arrays.asList("com.demo.core_1.0.0", "com.demo.guide_1.0.0", "com.demo.tools_1.0.0"), list(eclipse, "features"));
		// The shared plugin stays because the remaining features still include it.
		assertEquals(Arrays.asList("com.demo.core_1.0.0", "com.demo.guide_1.0.0", "com.demo.shared_1.0.0", "com.demo.tools_1.0.0"),
				list(eclipse, "plugins").stream().filter(p -> p.startsWith("com.demo")).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void languageFollowsTheLocaleAndFiltersFeatures() throws Exception
	{
		BuildFixture f = BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1000000");
		f.properties.put("wizard_languages", "true");
		File volume1 = WizardFixture.media(f, "en,de");
		// With a German default locale the wizard picks "de" from the en,de build, and only the
		// .de features are listed.
		Locale.setDefault(Locale.GERMANY);
		WizardExample wizard = new WizardExample("I", volume1.getPath(), tmp.newFolder("install").getPath());
		assertTrue(wizard.load());
		assertEquals("de", wizard.database.getVariableValue("panel_language_id"));
		assertEquals(Arrays.asList("com.demo.guide.de_1.0.1=true", "com.demo.core.de_1.0.0=true", "com.demo.ref.de_1.0.0=true", "com.demo.tools.de_1.0.0=true"), selection());
	}

	@Test
	public void mediaPromptAsksForTheOtherVolume() throws Exception
	{
		BuildFixture f = BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1");
		f.writeProperties();
		// Base is the bytes of the eclipse folder, the config folder and SETUP.JAR.
		long base = FileUtil.getSize(new File(f.source, "eclipse")) + FileUtil.getSize(new File(f.source, "config"))
				+ new File(f.source, "SETUP.JAR").length();
		// The volume size in the config becomes the base plus 90000 bytes; the asserts below show
		// this keeps guide, ref and tools on volume 1 and pushes core onto volume 2.
		f.config(new String(Files.readAllBytes(f.config.toPath()), StandardCharsets.UTF_8).replace("size=\"1\"", "size=\"" + (base + 90000) + "\""));
		File volume1 = WizardFixture.media(f, "en");
		// The name follows media(): images/<product_id>_cd_<n>, with product id demo.
		File volume2 = new File(f.folder, "images/demo_cd_2");
		assertEquals(Arrays.asList("com.demo.guide_1.0.0.jar", "com.demo.ref_1.0.0.jar", "com.demo.tools_1.0.0.jar"), list(volume1, "site/eclipse/features"));
		assertEquals(Arrays.asList("com.demo.core_1.0.0.jar"), list(volume2, "site/eclipse/features"));

		// Cancel: core (volume 2, sorted last) is not installed, the operation is cancelled and not marked ok
		WizardExample cancel = install(volume1, null, "Cancel\n", wizard -> {});
		assertTrue(cancel.state.isCanceled());
		assertEquals(1, answers.asked);
		assertEquals(Arrays.asList("com.demo.guide_1.0.0", "com.demo.ref_1.0.0", "com.demo.tools_1.0.0"), list(eclipse(cancel), "features"));
		assertNotEquals("ok", cancel.database.getVariableValue("rt_status"));

		// OK once volume 2 is in place: core is installed from it and the run goes on
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// The tee keeps output on the real console while capturing it for the prompt-text check.
		System.setOut(new PrintStream(new TeeStream(out, console), true));
		WizardExample ok = new WizardExample("I", volume1.getPath(), newInstall().getPath());
		assertTrue(ok.load());
		// The swap runs at the first prompt, before the OK is read, so volume 2's content is in
		// place when the wizard looks again.
		answer("OK\n", () -> swap(volume1, volume2));
		run(ok);
		assertTrue(console.toString().contains("Insert demo 1.0 CD 2."));
		assertEquals(1, answers.asked);
		assertEquals("ok", ok.database.getVariableValue("rt_status"));
		assertEquals(Arrays.asList("com.demo.core_1.0.0", "com.demo.guide_1.0.0", "com.demo.ref_1.0.0", "com.demo.tools_1.0.0"), list(eclipse(ok), "features"));
		assertTrue(new File(eclipse(ok).getParentFile(), "demo/config/config.properties").isFile());
	}

	@Test
	public void lostConnectionAsksToRetry() throws Exception
	{
		BuildFixture f = BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1000000");
		File site = new File(f.source, "site/eclipse");
		// The site folder is served before it is built; files are read per request, so the build
		// below is what clients get. The port is kept so later servers reuse the same URL.
		HttpServer server = serve(site, 0);
		int port = server.getAddress().getPort();
		f.properties.put("product_siteInstall", WizardFixture.url(server));
		WizardFixture.updateSite(f, "en");

		// No: the run ends with a ProductException and no feature installed
		WizardExample no = new WizardExample("I", f.source.getPath(), newInstall().getPath());
		assertTrue(no.load());
		// The server stops after load, so the failure happens during the run and triggers the
		// retry prompt.
		server.stop(0);
		answer("No\n", null);
		try {
			run(no);
			fail("the run went on without the site");
		} catch (ProductException expected) {
		}
		assertEquals(1, answers.asked);
		assertNotEquals("ok", no.database.getVariableValue("rt_status"));
		assertEquals(Collections.emptyList(), list(eclipse(no), "features"));

		// Yes, once the site answers again: the install completes
		WizardExample yes = new WizardExample("I", f.source.getPath(), newInstall().getPath());
		// A server is needed only for load; it stops before the run, and the prompt action starts
		// a new one on the same port, so the retry after Yes reaches the site.
		HttpServer second = serve(site, port);
		assertTrue(yes.load());
		second.stop(0);
		answer("Yes\n", () -> serve(site, port));
		run(yes);
		assertEquals(1, answers.asked);
		assertEquals("ok", yes.database.getVariableValue("rt_status"));
		assertEquals(4, list(eclipse(yes), "features").size());
	}

	@Test
	public void versionLocaleAndMediaOrderRules() throws Exception
	{
		// isLarger and downlevel agree: segments compare as numbers, an extra segment is larger,
		// "1.0" is not larger than "1.0.0", and equal levels are not larger.
		assertTrue(Site.isLarger("1.0.10", "1.0.9"));
		assertFalse(Site.isLarger("1.0.9", "1.0.10"));
		assertTrue(Site.isLarger("1.0.0.1", "1.0.0"));
		assertFalse(Site.isLarger("1.0", "1.0.0"));
		assertFalse(Site.isLarger("2.1.0", "2.1.0"));
		assertTrue(feature("1.0.10").downlevel(feature("1.0.9")));
		assertFalse(feature("1.0.9").downlevel(feature("1.0.10")));
		assertTrue(feature("1.0.0.1").downlevel(feature("1.0.0")));
		assertFalse(feature("1.0").downlevel(feature("1.0.0")));
		assertFalse(feature("2.1.0").downlevel(feature("2.1.0")));

		Locale.setDefault(Locale.GERMANY);
		// With de_DE as default, an exact match wins, then the same language in another country,
		// then "en", then the first entry.
		assertEquals("de_DE", ProductUtil.findLocaleMatch(new String[] { "en", "de", "de_DE" }));
		assertEquals("de_AT", ProductUtil.findLocaleMatch(new String[] { "fr", "en", "de_AT" }));
		assertEquals("en", ProductUtil.findLocaleMatch(new String[] { "fr", "en", "it" }));
		assertEquals("fr", ProductUtil.findLocaleMatch(new String[] { "fr", "it" }));
		Locale.setDefault(Locale.TAIWAN);
		// Chinese ids use a hyphen, as in "zh-TW", and a bare "zh" matches too.
		assertEquals("zh-TW", ProductUtil.findLocaleMatch(new String[] { "en", "zh-CN", "zh-TW" }));
		assertEquals("zh", ProductUtil.findLocaleMatch(new String[] { "en", "zh" }));

		FeatureAction.featureStates = new Vector();
		// Ids starting with "-" become plain features with no media. The others become media
		// features whose media id drops the last letter, so "10a" gets "demo:cd:10".
		for (String media : new String[] { "-p", "10a", "2a", "-q", "1a", "2b" }) {
			Feature feature = media.startsWith("-") ? new Feature() : new MediaFeature();
			if (feature instanceof MediaFeature)
				((MediaFeature) feature).setMediaId("demo:cd:" + media.substring(0, media.length() - 1));
			feature.setId(media);
			FeatureAction.featureStates.add(new FeatureState(feature));
		}
		new FeatureAction().sortMedia();
		List<String> order = new ArrayList<>();
		for (Object o : FeatureAction.featureStates)
			order.add(((FeatureState) o).getFeature().getId());
		// Media features sort by volume as numbers (1, 2, 2, 10, so 2 comes before 10), 2a stays
		// before 2b as in the input, and the plain features end at the ends.
		assertEquals(Arrays.asList("-p", "1a", "2a", "2b", "10a", "-q"), order);
	}

	// ---- helpers ----

	/** Installs (task I) from the source, leaving out the feature id given; the answers (if any) feed the prompts. */
	private WizardExample install(File source, String leaveOut, String text, Consumer<WizardExample> atPrompt) throws Exception
	{
		WizardExample wizard = new WizardExample("I", source.getPath(), newInstall().getPath());
		assertTrue(wizard.load());
		// A null leaveOut matches no id, because equals(null) is false, so everything stays
		// selected.
		for (Object o : FeatureAction.featureStates)
			if (((FeatureState) o).getFeature().getId().equals(leaveOut))
				((FeatureState) o).setSelected(false);
		// When text is given, atPrompt must not be null, since the prompt action calls it
		// unconditionally.
		if (text != null)
			answer(text, () -> atPrompt.accept(wizard));
		run(wizard);
		return wizard;
	}

	private File newInstall() throws Exception
	{
		File install = tmp.newFolder();
		installs.add(install);
		return install;
	}

	private static File eclipse(WizardExample wizard)
	{
		// The location comes from the wizard's database, which may differ from the folder passed
		// in.
		return new File(wizard.database.getVariableValue("product_installLocation"), "eclipse");
	}

	private WizardExample installed(String task, File install) throws Exception
	{
		// For the P and A tasks the source is the demo folder inside the install.
		return new WizardExample(task, new File(install, "demo").getPath(), install.getPath());
	}

	/** Runs the wizard's actions, bounded: on time-out the host cancels the operation and the test fails. */
	private static void run(WizardExample wizard) throws Exception
	{
		// Running on another thread lets a hung run be bounded instead of blocking the test
		// forever.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> run = executor.submit(() -> {
			wizard.run();
			return null;
		});
		try {
			run.get(90, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// Cancelling asks the run to stop. If it has not ended 30 seconds later, get throws a
			// TimeoutException out of this catch, which also fails the test.
			wizard.state.setCanceled(true);
			run.get(30, TimeUnit.SECONDS);
			fail("the run did not end");
		} catch (ExecutionException e) {
			// Unwrapping lets callers catch the run's own exception, as the lost-connection test
			// does with ProductException.
			throw (Exception) e.getCause();
		} finally {
			// shutdownNow interrupts the worker if the run is still going.
			executor.shutdownNow();
		}
	}

	/** Console input for the prompts: the action runs at the first prompt, then the text, then "2" (Cancel/No) for any further prompt. */
	private void answer(String text, Runnable atPrompt)
	{
		// The stream stays as System.in until cleanUp restores the original.
		answers = new Answers(text, atPrompt);
		System.setIn(answers);
	}

	private static class Answers extends InputStream
	{
		private final byte[] text;
		private final Runnable before;
		private int at;
		int asked;
		private boolean lineStart = true;

		Answers(String text, Runnable before)
		{
			this.text = text.getBytes(StandardCharsets.UTF_8);
			this.before = before;
		}

		public int read()
		{
			// The first read of each line counts as one prompt in asked, and the action runs
			// before the first line's first byte. For "OK\n": the first read sets asked to 1, runs
			// the action and returns 'O'; after the newline the next read sets asked to 2 and
			// returns '2'.
			if (lineStart) {
				lineStart = false;
				if (asked++ == 0 && before != null)
					before.run();
			}
			// Past the text, the bytes alternate '2' and newline forever: at equal to text.length
			// gives index 0, which is '2'.
			int b = at < text.length ? text[at] : "2\n".charAt((at - text.length) % 2);
			at++;
			lineStart = b == '\n';
			return b;
		}
	}

	private static class TeeStream extends OutputStream
	{
		private final OutputStream a, b;

		TeeStream(OutputStream a, OutputStream b)
		{
			this.a = a;
			this.b = b;
		}

		/**
		 * Only the single-byte write is overridden; OutputStream's array writes fall back to it
		 * byte by byte, so both streams get every byte.
		 */
		public void write(int c) throws java.io.IOException
		{
			a.write(c);
			b.write(c);
		}
	}

	/**
	 * Port 0 picks a free port; a fixed port lets a new server take over the URL of a stopped one.
	 */
	private HttpServer serve(File folder, int port)
	{
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", exchange -> {
				File file = new File(folder, exchange.getRequestURI().getPath());
				byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
				if (bytes != null)
					exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			server.start();
			servers.add(server);
			return server;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As a user swaps the disc: the volume folder's content becomes the other volume's. */
	private static void swap(File volume, File other)
	{
		try {
			try (Stream<Path> walk = Files.walk(volume.toPath())) {
				// Reverse path order deletes files before their folders; the volume folder itself
				// stays.
				walk.sorted(Collections.reverseOrder()).filter(p -> !p.equals(volume.toPath())).forEach(p -> p.toFile().delete());
			}
			try (Stream<Path> walk = Files.walk(other.toPath())) {
				// Files.walk lists each folder before its contents, so folders exist before files
				// are copied into them.
				for (Path p : (Iterable<Path>) walk::iterator) {
					Path to = volume.toPath().resolve(other.toPath().relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(to);
					else
						Files.copy(p, to);
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The loaded features in their order, as key=selected. */
	private static List<String> selection()
	{
		List<String> keys = new ArrayList<>();
		for (Object o : FeatureAction.featureStates)
			keys.add(((FeatureState) o).getFeature().key() + "=" + ((FeatureState) o).isSelected());
		return keys;
	}

	private static List<String> list(File folder, String path)
	{
		// File.list gives null for a missing folder, which becomes an empty list, as the
		// lost-connection check expects.
		String[] names = new File(folder, path).list();
		List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
		// Sorting makes the asserts independent of the file system's listing order.
		Collections.sort(list);
		return list;
	}

	private static Feature feature(String version)
	{
		Feature feature = new Feature();
		feature.setVersion(version);
		return feature;
	}

	/**
	 * Depth-first; returns the first JTree found, or null if there is none.
	 */
	private static JTree find(Component component)
	{
		if (component instanceof JTree)
			return (JTree) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				JTree tree = find(child);
				if (tree != null)
					return tree;
			}
		return null;
	}

	/** A click on the row with the label, through the panel's own mouse listener. */
	private static void click(JTree tree, String label)
	{
		// Only visible rows are scanned, so rows under collapsed nodes cannot be clicked.
		for (int row = 0; row < tree.getRowCount(); row++) {
			FeatureState state = (FeatureState) ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
			if (state.getFeature().getLabel().equals(label)) {
				// Pressing and releasing on the same row makes a click.
				WizardFixture.mouse(tree, row, row);
				return;
			}
		}
		fail("no row " + label);
	}
}
