/*
 * Drives whole wizard runs through WizardExample: install from media or from an HTTP update site,
 * then uninstall. It checks the framework folder, the product folder, the help server process and
 * the product registry. Each install leaves a help server running. tearDown stops it through
 * WizardFixture and then ends any process whose command line names this install's eclipse folder,
 * stops the HTTP server when one was started, and resets static state. The registry folder is set
 * per test as a system property, so registry assertions see only this test's products.
 */
package com.ibm.idf.example;

import static org.junit.Assert.*;

import com.ibm.idf.dsl.BuildFixture;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.MediaSite;
import com.ibm.idf.dsl.RemoteSite;
import com.ibm.idf.dsl.is.action.FeatureAction;
import com.ibm.idf.dsl.is.control.SwingFeatureControl;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.ibm.idf.dsl.is.util.RegistryUtil;
import com.ibm.idf.util.LogUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;
import java.util.stream.Collectors;

import javax.swing.JTree;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The wizard beans end to end through WizardExample (PROJECT.md jobs 4-13, 16): install (I) and uninstall (U). */
public class WizardExampleTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File install;
	private File eclipse;
	private HttpServer server;
	private ClassLoader loader;

	@Before
	public void setUp() throws Exception
	{
		loader = Thread.currentThread().getContextClassLoader();
		System.setProperty("idf.registry", tmp.newFolder("registry").getPath());
		install = tmp.newFolder("install");
		// The framework is installed into eclipse under the install folder. The help-process
		// checks match on this path.
		eclipse = new File(install, "eclipse");
	}

	@After
	public void tearDown()
	{
		// Runs after every test, so that no help server outlives the test that started it.
		WizardFixture.stopHelp(install);
		// safety net: a help server of this install still running (started by this test) is ended by its id
		ProcessHandle.allProcesses().filter(this::isHelpProcess).forEach(ProcessHandle::destroy);
		// Only the update-site test starts a server.
		if (server != null)
			server.stop(0);
		LogUtil.logFile = null;
		Thread.currentThread().setContextClassLoader(loader);
	}

	@Test
	public void mediaInstallWithPanelThenUninstall() throws Exception
	{
		File media = WizardFixture.media(BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1000000"), "en");
		WizardExample wizard = new WizardExample("I", media.getPath(), install.getPath());
		assertTrue(wizard.load());
		assertSame(MediaSite.class, FeatureAction.remoteSite.getClass());
		SwingFeatureControl panel = wizard.panel();
		WizardFixture.mouse((JTree) panel.getFirstFocusableComponent(), 1, 1); // rows by label: Reference, Tools, User guide (Core is primary: hidden)
		// The states follow label order: Core, Reference, Tools, User guide. The click deselected
		// Tools, the third entry, which is why tools is missing from the installed features below.
		assertEquals(Arrays.asList(true, true, false, true), FeatureAction.featureStates.stream().map(o -> ((FeatureState) o).isSelected()).collect(Collectors.toList()));
		wizard.run();

		assertEquals("ok", wizard.database.getVariableValue("rt_status"));
		Properties product = load(new File(eclipse, ".eclipseproduct"));
		// The install writes the chosen help server port into .eclipseproduct. The local URL below
		// must use it.
		int port = Integer.parseInt(product.getProperty("port"));
		assertEquals("3.2.0", product.getProperty("version"));
		assertTrue(Files.getPosixFilePermissions(eclipse.toPath()).containsAll(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE)));
		assertEquals("ACTIVE", load(new File(eclipse, ".dependents")).getProperty("demo"));
		assertEquals(demo("core", "guide", "ref"), list(new File(eclipse, "features")));
		Set<String> plugins = demo("core", "guide", "ref", "shared");
		// The framework's own help plugin sits next to the product's plugins.
		plugins.add("org.eclipse.help.base_3.2.0.jar");
		assertEquals(plugins, list(new File(eclipse, "plugins")));
		assertTrue(new File(eclipse, "features/com.demo.guide_1.0.0/feature.xml").isFile());
		assertTrue(new File(eclipse, "plugins/com.demo.shared_1.0.0/doc/com.demo.shared.bin").isFile());
		for (String script : new String[] { "ic_startup.sh", "ic_shutdown.sh", "ic_preinstall.sh" }) // run from the framework folder
			assertTrue(script, read(new File(eclipse, script)).startsWith("cd " + eclipse.getPath() + "\n"));
		assertTrue(FrameworkUtil.isServerRunning(eclipse.getPath()));
		File folder = new File(install, "demo");
		assertTrue(read(new File(folder, "infocenter_local.url")).contains("http://localhost:" + port + "/help/index.jsp"));
		assertTrue(read(new File(folder, "infocenter_internet.url")).contains("http://localhost:1/demo"));
		assertTrue(new File(folder, "config/config.properties").isFile());
		assertTrue(new File(folder, "SETUP.JAR").isFile());
		assertTrue(new File(folder, "logs/wizard.log").isFile());
		assertArrayEquals(new String[] { install.getAbsolutePath() }, RegistryUtil.getProductInstallLocations("demo"));

		// A folder made by the user inside the framework must survive uninstall. It is the only
		// entry left afterwards.
		assertTrue(new File(eclipse, "workspace").mkdir());
		WizardExample uninstall = new WizardExample("U", new File(folder, "uninstall").getPath(), install.getPath());
		assertTrue(uninstall.load());
		// Uninstall loads only the three installed features.
		assertEquals(3, FeatureAction.featureStates.size());
		uninstall.run();

		assertEquals("ok", uninstall.database.getVariableValue("rt_status"));
		assertTrue("help server still running", waitNoHelpProcess());
		assertEquals(set("workspace"), list(eclipse));
		// The product folder keeps only its logs and uninstall folders.
		assertEquals(set("logs", "uninstall"), list(folder));
		assertEquals(0, RegistryUtil.getProductInstallLocations("demo").length);
	}

	@Test
	public void updateSiteInstall() throws Exception
	{
		BuildFixture f = BuildFixture.standard(tmp.newFolder("build"), "demo", "com.demo", "1000000");
		server = WizardFixture.serve(new File(f.source, "site/eclipse"));
		// Points the install at the served site, so load() uses a RemoteSite. With no panel
		// interaction all four features are installed.
		f.properties.put("product_siteInstall", WizardFixture.url(server));
		WizardFixture.updateSite(f, "en");
		WizardExample wizard = new WizardExample("I", f.source.getPath(), install.getPath());
		assertTrue(wizard.load());
		assertSame(RemoteSite.class, FeatureAction.remoteSite.getClass());
		wizard.run();

		assertEquals("ok", wizard.database.getVariableValue("rt_status"));
		assertEquals(demo("core", "guide", "ref", "tools"), list(new File(eclipse, "features")));
		assertTrue(new File(eclipse, "plugins/com.demo.tools_1.0.0/doc/com.demo.tools.bin").isFile());
		assertTrue(FrameworkUtil.isServerRunning(eclipse.getPath()));
	}

	@Test
	public void secondProductSharesTheFramework() throws Exception
	{
		File media1 = WizardFixture.media(BuildFixture.standard(tmp.newFolder("build1"), "demo", "com.demo", "1000000"), "en");
		BuildFixture f2 = BuildFixture.standard(tmp.newFolder("build2"), "other", "org.other", "1000000");
		// The second product names demo's core as its combined feature. Both products install into
		// the same framework.
		f2.properties.put("combined_feature", "com.demo.core");
		File media2 = WizardFixture.media(f2, "en");
		for (File media : new File[] { media1, media2 }) {
			WizardExample wizard = new WizardExample("I", media.getPath(), install.getPath());
			assertTrue(wizard.load());
			wizard.run();
			assertEquals("ok", wizard.database.getVariableValue("rt_status"));
		}
		File states = new File(eclipse, "configuration/features.properties");
		assertEquals("enabled", load(states).getProperty("com.demo.core"));
		// Both products are registered as dependents of the shared framework, and all 8 features
		// are installed.
		assertEquals(set("demo", "other"), load(new File(eclipse, ".dependents")).stringPropertyNames());
		assertEquals(8, list(new File(eclipse, "features")).size());

		WizardExample uninstall = new WizardExample("U", new File(install, "other/uninstall").getPath(), install.getPath());
		assertTrue(uninstall.load());
		uninstall.run();

		assertEquals("ok", uninstall.database.getVariableValue("rt_status"));
		// Removing "other" disables core and removes other's features and plugins. demo's features
		// and its shared plugin stay.
		assertEquals("disabled", load(states).getProperty("com.demo.core"));
		assertEquals(set("demo"), load(new File(eclipse, ".dependents")).stringPropertyNames());
		assertEquals(demo("core", "guide", "ref", "tools"), list(new File(eclipse, "features")));
		assertTrue(new File(eclipse, "plugins/com.demo.shared_1.0.0").isDirectory());
		assertFalse(new File(eclipse, "plugins/org.other.shared_1.0.0").exists());
		boolean restarted = false;
		// The help server is checked up to four times, since it must be running again for the
		// remaining product.
		for (int i = 0; i < 4 && !restarted; i++)
			restarted = FrameworkUtil.isServerRunning(eclipse.getPath());
		assertTrue(restarted);
		assertEquals(0, RegistryUtil.getProductInstallLocations("other").length);
		assertEquals(1, RegistryUtil.getProductInstallLocations("demo").length);
	}

	private boolean isHelpProcess(ProcessHandle p)
	{
		// A process whose command line cannot be read counts as not matching.
		return p.info().commandLine().map(c -> c.contains(eclipse.getAbsolutePath())).orElse(false);
	}

	private boolean waitNoHelpProcess() throws InterruptedException
	{
		// Waits up to 100 × 100 ms, that is 10 seconds, for the help server to exit.
		for (int i = 0; i < 100; i++) {
			if (ProcessHandle.allProcesses().noneMatch(this::isHelpProcess))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	private static Properties load(File file) throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static Set<String> list(File folder)
	{
		String[] names = folder.list();
		// folder.list() is null for a missing folder, which is treated as empty.
		return names == null ? set() : set(names);
	}

	private static Set<String> demo(String... names)
	{
		Set<String> keys = set();
		for (String name : names)
			keys.add("com.demo." + name + "_1.0.0");
		return keys;
	}

	private static Set<String> set(String... names)
	{
		return new TreeSet<>(Arrays.asList(names));
	}
}
