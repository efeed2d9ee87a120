/*
 * Tests the wizard's rules piece by piece: loading features from a media site.xml, the Swing
 * feature panel and its size total, the skip conditions, the required-bytes sums, the framework
 * and registry utilities, local uninstall, and the AIX installp scripts. Each test writes its own
 * input files under a temporary folder and builds a WizardExample for a task letter through
 * example(). It then reads the static FeatureAction.featureStates list, which load() fills,
 * through states() and state(). setUp must run first, because example() and site() use its fixture
 * and install folder. tearDown resets static state that a wizard run changes.
 */
package com.ibm.idf.dsl.is;

import static org.junit.Assert.*;

import com.ibm.idf.dsl.BuildFixture;
import com.ibm.idf.example.WizardFixture;
import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.LocalSite;
import com.ibm.idf.dsl.is.action.*;
import com.ibm.idf.dsl.is.control.*;
import com.ibm.idf.dsl.is.util.FrameworkUtil;
import com.ibm.idf.dsl.is.util.RegistryUtil;
import com.ibm.idf.example.WizardExample;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.ConnectionDef;
import com.installshield.database.designtime.ISContainerDef;
import com.installshield.product.*;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.file.GenericFileService;

import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.*;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Rules under the wizard jobs (PROJECT.md 4-7, 11, 12, 14, 16, 17) on sites and frameworks written here. */
public class WizardRulesTest
{
	/**
	 * 1024 * 1024 bytes. Feature sizes are whole multiples of it, so the panel's total prints as a
	 * whole "N MB".
	 */
	private static final long MB = 1048576;
	/**
	 * Nested and anonymous classes of SwingFeatureControl have names that start with the outer
	 * class name and "$". Matching this prefix picks out the panel's own key listeners from the
	 * others on the tree.
	 */
	private static final String CONTROL = SwingFeatureControl.class.getName() + "$";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BuildFixture f;
	private File install;
	private ClassLoader loader;

	@Before
	public void setUp() throws Exception
	{
		loader = Thread.currentThread().getContextClassLoader();
		// Gives each test a fresh registry folder through this system property, so products
		// registered by one test are not seen by the next.
		System.setProperty("idf.registry", tmp.newFolder("registry").getPath());
		install = tmp.newFolder("install");
		f = new BuildFixture(new File(tmp.getRoot(), "build"), "demo", "com.demo");
		// The first argument is the language suffix: an empty string for the default language, as
		// "_pt_BR" is used for another language elsewhere.
		f.labels("", "Core", "User guide", "Reference", "Tools");
		f.writeProperties();
	}

	@After
	public void tearDown()
	{
		// logFile is static. Clearing it keeps a later test from reading the log of an earlier
		// wizard run.
		LogUtil.logFile = null;
		// Restores the context class loader, which a wizard example may replace while it loads or
		// runs.
		Thread.currentThread().setContextClassLoader(loader);
	}

	@Test
	public void loadSortsByLabelKeepsNewestAndFiltersUninstallByPrefix() throws Exception
	{
		// Checks three rules at once. Features are sorted by label without regard to case: alpha,
		// Beta, Gamma. Only the newest version of each id is kept, compared by number, so 1.10.0
		// beats 1.9.0. The primary feature is hidden but still selected.
		site(feature("x", "1.0.0", "Gamma", true, 10), feature("z", "1.10.0", "alpha", false, 10),
				feature("y", "1.0.0", "Beta", false, 10), feature("z", "1.9.0", "alpha", false, 10),
				feature("y", "2.0.0", "Beta", false, 10));
		assertTrue(example("I").load());
		assertEquals(Arrays.asList("z_1.10.0 selected", "y_2.0.0 selected", "x_1.0.0 hidden selected"), states());

		// Uninstall (U) lists the features installed under install/eclipse. Only ids starting with
		// the product prefix "com.demo" are kept, so org.other.q is dropped and the single state
		// is marked installed.
		installed(new File(install, "eclipse"), "com.demo.z", "1.0.0", "com.demo.z");
		installed(new File(install, "eclipse"), "org.other.q", "1.0.0", "org.other.q");
		assertTrue(example("U").load());
		assertEquals(Arrays.asList("z_1.0.0 selected installed"), states());
	}

	@Test
	public void loadFailureCancelsTheWizard() throws Exception
	{
		site(feature("core", "1.0.0", "Core", true, 10));
		assertTrue(example("I").load());
		// An unknown task letter makes load() return false. It leaves the two-space rt_message and
		// an empty state list.
		WizardExample unknown = example("X");
		assertFalse(unknown.load());
		assertEquals("  ", unknown.database.getVariableValue("rt_message"));
		assertEquals(0, FeatureAction.featureStates.size());
		// No framework is installed under install/eclipse yet, so the uninstall load fails and
		// sets rt_cancel.
		WizardExample noFramework = example("U");
		assertFalse(noFramework.load());
		assertEquals("true", noFramework.database.getVariableValue("rt_cancel"));
	}

	@Test
	public void panelTogglesOneSelectsAllAndTotals() throws Exception
	{
		// Sizes: core 1 MB (primary, so hidden), guide two plugins of 1 MB each, ref 3 MB. The
		// tree shows two rows, Guide and Reference. The shown total is 2 + 3 = 5 MB, which leaves
		// out the hidden primary feature.
		site(feature("core", "1.0.0", "Core", true, MB), feature("guide", "1.0.0", "Guide", false, MB, MB),
				feature("ref", "1.0.0", "Reference", false, 3 * MB));
		WizardExample w = example("I");
		assertTrue(w.load());
		SwingFeatureControl panel = w.panel();
		JTree tree = (JTree) panel.getFirstFocusableComponent();
		JTextField total = (JTextField) panel.getLastFocusableComponent();
		assertEquals(2, tree.getRowCount());
		assertEquals("Total size: 5 MB", total.getText());
		// This click leaves the selection as it was. The next one deselects Guide (5 - 2 = 3 MB),
		// and a third click selects it again.
		WizardFixture.mouse(tree, 0, 1);
		assertEquals("Total size: 5 MB", total.getText());
		WizardFixture.mouse(tree, 0, 0);
		assertFalse(state("guide").isSelected());
		assertEquals("Total size: 3 MB", total.getText());
		WizardFixture.mouse(tree, 0, 0);
		assertEquals("Total size: 5 MB", total.getText());
		// Enter on row 1 toggles Reference off, giving 5 - 3 = 2 MB. Only the panel's own
		// listeners are sent the press and release, so no other tree listener reacts.
		tree.setSelectionRow(1);
		for (KeyListener l : tree.getKeyListeners())
			if (l.getClass().getName().startsWith(CONTROL)) {
				l.keyPressed(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				l.keyReleased(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		assertFalse(state("ref").isSelected());
		assertEquals("Total size: 2 MB", total.getText());
		// Deselect all clears only the visible features. Core stays selected but hidden, and the
		// total drops to 0 MB, since the total counts only visible features.
		button(panel.getNativeComponent(), "Deselect all").doClick();
		assertEquals("Total size: 0 MB", total.getText());
		assertEquals(Arrays.asList("core_1.0.0 hidden selected", "guide_1.0.0", "ref_1.0.0"), states());
		button(panel.getNativeComponent(), "Select all").doClick();
		assertEquals("Total size: 5 MB", total.getText());
		assertTrue(state("guide").isSelected() && state("ref").isSelected());
	}

	@Test
	public void skipConditionFollowsTaskFlagsAndCancel() throws Exception
	{
		// Checks a matrix of flags against tasks. Flag 0 sets install, 1 sets update, 2 sets
		// add/remove, and -1 sets none. evaluate() must be true only on the diagonal: install with
		// "i", update with "P", add/remove with "A". No flag matches "U", and flag -1 matches
		// nothing.
		WizardExample w = example("I");
		WizardBean bean = new WizardBean();
		bean.initialize(w.services);
		String[] tasks = { "i", "P", "A", "U" };
		for (int flag = -1; flag < 3; flag++) {
			SkipCondition condition = new SkipCondition();
			condition.setWizardBean(bean);
			condition.setInstall(flag == 0);
			condition.setUpdate(flag == 1);
			condition.setAddRemove(flag == 2);
			for (int t = 0; t < tasks.length; t++) {
				w.database.setVariableValue("rt_task", tasks[t]);
				assertEquals(flag + " " + tasks[t], flag == t, condition.evaluate());
			}
		}
		// A cancelled wizard gets no panel, even for an install task.
		w.database.setVariableValue("rt_task", "I");
		w.database.setVariableValue("rt_cancel", "TRUE");
		assertNull(w.panel());
	}

	@Test
	public void requiredBytesForFeaturesNotInstalledIndexAndFramework() throws Exception
	{
		// Writes a framework under f.source/eclipse. The walk below sums its file bytes, and
		// FrameworkAction.size must equal that sum.
		f.framework();
		site(feature("core", "1.0.0", "Core", true, 7 * MB), feature("guide", "1.0.0", "Guide", false, 7 * MB, 7 * MB),
				feature("ref", "1.0.0", "Reference", false, 7 * MB));
		WizardExample w = example("I");
		assertTrue(w.load());
		long framework;
		try (Stream<Path> files = Files.walk(new File(f.source, "eclipse").toPath())) {
			framework = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
		assertEquals(framework, FrameworkAction.size);
		// Worked sum: the plugins are 7 + 14 + 7 = 28 MB. The expected value adds 1 MB for each of
		// the 3 features and each of the 4 plugins, then minsize and the framework. With ref off
		// this becomes 21 MB, 2 features and 3 plugins.
		assertEquals((28 + 3 + 4) * MB + FeatureAction.minsize + framework, w.requiredBytes());
		state("ref").setSelected(false);
		assertEquals((21 + 2 + 3) * MB + FeatureAction.minsize + framework, w.requiredBytes());

		// In add/remove with guide already installed, only the newly chosen ref counts: 7 MB plus
		// 1 MB for its feature and 1 MB for its plugin. The framework is not added. For the
		// uninstall task the requirement is 0.
		installed(new File(install, "eclipse"), "com.demo.guide", "1.0.0", "com.demo.guide");
		WizardExample addRemove = example("A");
		assertTrue(addRemove.load());
		state("ref").setSelected(true);
		FeatureAction action = new FeatureAction();
		action.initialize(addRemove.services);
		assertEquals((7 + 1 + 1) * MB + FeatureAction.minsize, action.getRequiredBytes().getTotalBytes());
		addRemove.database.setVariableValue("rt_task", "U");
		assertEquals(0, action.getRequiredBytes().getTotalBytes());
	}

	@Test
	public void frameworkDependentsAndPort() throws Exception
	{
		// Product "a" is registered twice and "b" once: the framework is in use but not
		// multi-product, and adding "c" makes it multi-product. One unregister for each name then
		// leaves it unused, so the double registration of "a" needs only one removal.
		String fw = tmp.newFolder("fw").getPath();
		assertFalse(FrameworkUtil.isFrameworkInUse(fw));
		for (String product : new String[] { "a", "a", "b" })
			FrameworkUtil.registerProduct(fw, product);
		assertTrue(FrameworkUtil.isFrameworkInUse(fw));
		assertFalse(FrameworkUtil.isMultiProductInUse(fw));
		FrameworkUtil.registerProduct(fw, "c");
		assertTrue(FrameworkUtil.isMultiProductInUse(fw));
		for (String product : new String[] { "c", "a", "b" })
			FrameworkUtil.unregisterProduct(fw, product);
		assertFalse(FrameworkUtil.isFrameworkInUse(fw));

		// The file has a version but no port, so getServerPort returns -1.
		BuildFixture.write(new File(fw, ".eclipseproduct"), "version=3.2.0\n");
		assertEquals(-1, FrameworkUtil.getServerPort(fw));
		int next;
		// Keeps one open port bound while asking again, so findOpenPort must skip a port that is
		// in use.
		try (ServerSocket taken = bindFirstOpenPort()) {
			next = FrameworkUtil.findOpenPort();
			assertNotEquals(taken.getLocalPort(), next);
		}
		// The port is written into the framework folder and read back from it, next to the version
		// written above.
		FrameworkUtil.setServerPort(new GenericFileService(), fw, next);
		assertEquals(next, FrameworkUtil.getServerPort(fw));
		assertEquals("3.2.0", FrameworkUtil.getVersion(fw));
	}

	@Test
	public void uninstallKeepsSharedPluginsAndRemovesDownlevelFeatures() throws Exception
	{
		// guide and ref both list the plugin "shared". Removing guide must keep shared, because
		// ref still uses it; removing ref afterwards deletes it.
		File eclipse = tmp.newFolder("eclipse");
		installed(eclipse, "guide", "1.0.0", "guide", "shared");
		installed(eclipse, "ref", "1.0.0", "ref", "shared");
		// Downlevel removal against a_1.10.0 deletes 1.2.0 and 1.9.0 but keeps 1.10.0 and the
		// newer 2.0.0. Versions are compared by number, not as text.
		for (String version : new String[] { "1.2.0", "1.9.0", "1.10.0", "2.0.0" })
			installed(eclipse, "a", version, "a");
		LocalSite site = new LocalSite(eclipse);
		site.uninstallFeature(find(site, "guide_1.0.0"));
		site.uninstallDownlevelFeatures(find(site, "a_1.10.0"));
		Set<String> kept = set("ref_1.0.0", "a_1.10.0", "a_2.0.0");
		assertEquals(kept, set(new File(eclipse, "features").list()));
		kept.add("shared_1.0.0");
		assertEquals(kept, set(new File(eclipse, "plugins").list()));
		site.uninstallFeature(find(site, "ref_1.0.0"));
		assertEquals(set("a_1.10.0", "a_2.0.0"), set(new File(eclipse, "plugins").list()));
	}

	@Test
	public void downlevelFeaturesBeforeTheFirstInstallAndInEclipseFeatureXml() throws Exception
	{
		File eclipse = tmp.newFolder("fresh");
		LocalSite site = new LocalSite(eclipse);
		Feature newer = new Feature();
		newer.setId("org.x");
		newer.setVersion("1.0.0.v20060601");
		// Runs on a folder with no features or plugins yet; the call must not throw.
		site.uninstallDownlevelFeatures(newer);
		// a feature.xml as Eclipse writes it: no sizes, discovery sites only, a version qualifier
		BuildFixture.write(new File(eclipse, "features/org.x_1.0.0.v20060501/feature.xml"), "<feature id=\"org.x\" label=\"x\" version=\"1.0.0.v20060501\">"
				+ "<url><discovery label=\"x\" url=\"http://localhost:1\"/></url><plugin id=\"org.x\" version=\"1.0.0.v20060501\"/></feature>");
		new File(eclipse, "plugins/org.x_1.0.0.v20060501").mkdirs();
		// The installed copy differs from the newer one only by a lower qualifier, so it and its
		// plugin folder are removed. The empty folders remain.
		site.uninstallDownlevelFeatures(newer);
		assertEquals(0, new File(eclipse, "features").list().length);
		assertEquals(0, new File(eclipse, "plugins").list().length);
	}

	@Test
	public void aixInstallpCommands() throws Exception
	{
		WizardExample w = example("U");
		// The summary mixes status codes, a duplicate entry and a short line. The asserted script
		// is matched as a substring ending in a line separator, so it fixes which entries appear
		// and with which installp flag.
		BuildFixture.write(new File(w.services.getUninstallerFolder(), "summary"),
				"0:fs.a:3::x\n0:fs.b:5::y\n402:fs.c:7::z\n0:fs.b:5::y\n0:fs.d:4::w\n1:fs.e:3::v\n0:fs.f\n0:fs.g:5::g\n");
		ProductActionSupport support = new ProductActionSupport(w.services, w.state);
		String os = System.getProperty("os.name");
		// Makes the action take its AIX path. The finally block restores the real OS name for the
		// other tests.
		System.setProperty("os.name", "AIX");
		try {
			AixInstallpAction action = new AixInstallpAction();
			action.initialize(w.services);
			action.uninstall(support);
			w.database.setVariableValue("rt_task", "I");
			w.database.setVariableValue("aix_installpPackage", "true");
			// The $V(...) reference resolves to the install location, as the expected install
			// script shows with install/aix.
			w.database.setVariableValue("aix_installpPackageInstall", "$V(product_installLocation)/aix");
			action.install(support);
		} finally {
			System.setProperty("os.name", os);
		}
		// The wizard set logFile while the action ran; both scripts are read back from that log.
		String log = new String(Files.readAllBytes(LogUtil.logFile.toPath()), "UTF-8");
		String n = System.lineSeparator();
		assertTrue(log, log.contains("uninstallp script : /usr/sbin/installp  -r fs.a x   /usr/sbin/installp  -u fs.b y fs.c z " + n));
		assertTrue(log, log.contains("installp script : /usr/sbin/installp  -aXgd  " + install.getAbsolutePath() + "/aix all" + n));
	}

	@Test
	public void registryAndHostCalls() throws Exception
	{
		String here = install.getAbsolutePath();
		String gone = new File(tmp.getRoot(), "gone").getAbsolutePath();
		// gone does not exist on disk. Adding the same product and location twice must throw.
		RegistryUtil.addProduct("demo", here);
		RegistryUtil.addProduct("demo", gone);
		RegistryUtil.addProduct("demo2", gone);
		try {
			RegistryUtil.addProduct("demo", here);
			fail("added twice");
		} catch (Exception expected) {
		}
		assertEquals(set(here, gone), set(RegistryUtil.getProductInstallLocations("demo")));
		// Cleaning drops only demo's missing location. demo2 keeps its own, though it is missing
		// too.
		RegistryUtil.cleanRegistry("demo");
		assertArrayEquals(new String[] { here }, RegistryUtil.getProductInstallLocations("demo"));
		assertArrayEquals(new String[] { gone }, RegistryUtil.getProductInstallLocations("demo2"));
		RegistryUtil.addProvider();
		assertNotNull(Security.getProvider("IBMJSSE"));

		// build() declares the packages and services the product build must carry, in this order.
		ProductBuilderSupport builder = new ProductBuilderSupport();
		new FeatureAction().build(builder);
		assertEquals(Arrays.asList("com.ibm.idf", "org.xml.sax", "com.ibm.as400"), builder.getPackages());
		assertEquals(Arrays.asList("win32RegistryService"), builder.getRequiredServices());
		ConnectionDef connection = new ConnectionDef();
		// The clone must be of the same class and share the same connection object, but get a new
		// id.
		FeatureControlDef def = new FeatureControlDef(connection, 7);
		Object copy = def.clone(new ISContainerDef());
		assertSame(FeatureControlDef.class, copy.getClass());
		assertSame(connection, ((FeatureControlDef) copy).getConnectionDef());
		assertNotEquals(def.getId(), ((FeatureControlDef) copy).getId());
	}

	/** The example for the task; U runs from an uninstall folder next to the config. */
	private WizardExample example(String task) throws Exception
	{
		File source = f.source;
		if (task.equals("U")) {
			source = new File(source, "uninstall");
			source.mkdirs();
		}
		return new WizardExample(task, source.getPath(), install.getPath());
	}

	/** A media site.xml (the install site of the config) with the features. */
	private void site(String... features) throws IOException
	{
		BuildFixture.write(new File(f.source, "site/eclipse/site.xml"),
				"<site language=\"en\" media=\"demo:cd:1\">" + String.join("", features) + "</site>");
	}

	/**
	 * Prefixes the id with "com.demo." and adds one plugin for each size, named id plus index
	 * (guide0, guide1). Download and install size are both that size. With no sizes the feature
	 * has no plugins.
	 */
	private static String feature(String id, String version, String label, boolean primary, long... sizes)
	{
		id = "com.demo." + id;
		StringBuilder xml = new StringBuilder("<feature url=\"features/" + id + "_" + version + ".jar\" id=\"" + id + "\" version=\"" + version
				+ "\" label=\"" + label + "\" language=\"en\" primary=\"" + primary + "\" media=\"demo:cd:1\">");
		for (int i = 0; i < sizes.length; i++)
			xml.append("<plugin id=\"" + id + i + "\" download-size=\"" + sizes[i] + "\" install-size=\"" + sizes[i] + "\" version=\"" + version + "\"/>");
		return xml.append("</feature>").toString();
	}

	/** An installed feature folder with its feature.xml, and its plugin folders (same version). */
	private static void installed(File eclipse, String id, String version, String... plugins) throws IOException
	{
		StringBuilder xml = new StringBuilder("<feature id=\"" + id + "\" label=\"" + id + "\" version=\"" + version + "\" language=\"en\">");
		for (String plugin : plugins) {
			xml.append("<plugin id=\"" + plugin + "\" download-size=\"1\" install-size=\"1\" version=\"" + version + "\"/>");
			new File(eclipse, "plugins/" + plugin + "_" + version).mkdirs();
		}
		BuildFixture.write(new File(eclipse, "features/" + id + "_" + version + "/feature.xml"), xml.append("</feature>").toString());
	}

	/**
	 * Matches on key(), the id_version form, and fails with the missing key.
	 */
	private static Feature find(LocalSite site, String key) throws Exception
	{
		for (Object feature : site.getFeatures())
			if (((Feature) feature).key().equals(key))
				return (Feature) feature;
		throw new AssertionError(key);
	}

	/**
	 * substring(9) strips "com.demo." (9 characters), so "com.demo.z_1.10.0" becomes "z_1.10.0".
	 * The list follows the order of featureStates.
	 */
	private static List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Object o : FeatureAction.featureStates) {
			FeatureState s = (FeatureState) o;
			states.add(s.getFeature().key().substring(9) + (s.isVisible() ? "" : " hidden") + (s.isSelected() ? " selected" : "")
					+ (s.isInstalled() ? " installed" : ""));
		}
		return states;
	}

	private static FeatureState state(String id)
	{
		for (Object o : FeatureAction.featureStates)
			if (((FeatureState) o).getFeature().getId().equals("com.demo." + id))
				return (FeatureState) o;
		throw new AssertionError(id);
	}

	/**
	 * Depth-first search of the component tree. It returns the first button with exactly this
	 * text, or null.
	 */
	private static AbstractButton button(Object component, String text)
	{
		if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
			return (AbstractButton) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				AbstractButton found = button(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The port found may be taken by another process before it is bound. Up to 21 attempts are
	 * made before the last failure is rethrown.
	 */
	private static ServerSocket bindFirstOpenPort() throws IOException
	{
		for (int i = 0;; i++)
			try {
				return new ServerSocket(FrameworkUtil.findOpenPort());
			} catch (IOException taken) { // by another process meanwhile
				if (i == 20)
					throw taken;
			}
	}

	/**
	 * A TreeSet, so comparisons ignore the order in which folders are listed.
	 */
	private static Set<String> set(String... names)
	{
		return new TreeSet<>(Arrays.asList(names));
	}
}
