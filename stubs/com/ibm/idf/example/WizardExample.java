/* The example: plays the wizard host's part (the host itself is not here, see the stand-ins in stubs/com/installshield).
 * It fills the variables, runs the beans in the wizard's order for one task and prints the outcome. */
package com.ibm.idf.example;

import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.action.AixInstallpAction;
import com.ibm.idf.dsl.is.action.FeatureAction;
import com.ibm.idf.dsl.is.action.FrameworkAction;
import com.ibm.idf.dsl.is.action.LoadAction;
import com.ibm.idf.dsl.is.action.WizardAction;
import com.ibm.idf.dsl.is.control.SkipCondition;
import com.ibm.idf.dsl.is.control.SwingFeatureControl;
import com.ibm.idf.dsl.is.util.RegistryUtil;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.WizardServices;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Usage: {@code WizardExample <task I|P|A|U> <install source (is.external.home)> <install location>}.
 */
public class WizardExample
{
	/** The variables the beans read, with their values before the product's config is loaded. */
	private static final String[] DEFAULTS = { Variables.RT_CANCEL, "false", Variables.RT_MESSAGE, "", Variables.RT_STATUS, "",
			Variables.RT_AS400, "false", Variables.PANEL_LANGUAGE_ID, "", Variables.WIZARD_LANGUAGES, "false",
			Variables.WIZARD_MRI, "", Variables.PRODUCT_ID, "", Variables.PRODUCT_FEATURE_PREFIX, "",
			Variables.PRODUCT_PRIMARY_PLUGIN, "", Variables.PRODUCT_SITE_INSTALL, "", Variables.PRODUCT_SITE_UPDATE, "",
			Variables.PRODUCT_WEBSITE, "", Variables.PRODUCT_NAME_VERSION, "", Variables.JAVA_LOCATION, "",
			Variables.COMBINED_FEATURE, "", Variables.AIX_INSTALLP, "false", Variables.AIX_INSTALLP_LOCATION, "" };

	public final ISDatabase database = new ISDatabase();
	public final WizardServices services = new WizardServices(database);
	public final MutableOperationState state = new MutableOperationState();
	private final boolean uninstall;

	public WizardExample(String task, String source, String installLocation) throws Exception
	{
		uninstall = task.equalsIgnoreCase(Variables.RT_TASK_UNINSTALL);
		System.setProperty("is.external.home", new File(source).getAbsolutePath());
		for (int i = 0; i < DEFAULTS.length; i += 2)
			database.setVariableValue(DEFAULTS[i], DEFAULTS[i + 1]);
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(resolve(uninstall ? Variables.LOCATION_UNINSTALL_CONFIG_FILE : Variables.LOCATION_CONFIG_FILE))) {
			config.load(in);
		}
		for (String name : config.stringPropertyNames())
			database.setVariableValue(name, config.getProperty(name));
		database.setVariableValue(Variables.RT_TASK, task);
		database.setVariableValue(Variables.PRODUCT_INSTALL_LOCATION, new File(installLocation).getAbsolutePath());
		LogUtil.logFile = new File(resolve(Variables.LOCATION_INSTALLED_LOG_FILE));

		// the wizard strings: the bundle named by wizard_mri in the product's config/mri
		File mri = new File(resolve(uninstall ? Variables.LOCATION_UNINSTALL_MRI_FOLDER : Variables.LOCATION_MRI_FOLDER));
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { mri.toURI().toURL() }, WizardExample.class.getClassLoader()));
		// the uninstaller lives in the product's uninstall folder, and runs from there
		services.setUninstallerFolder(uninstall ? new File(source) : new File(resolve(Variables.LOCATION_UNINSTALL_CONFIG)).getParentFile());
		RegistryUtil.addProvider();
	}

	private String resolve(String text)
	{
		return services.resolveString(text);
	}

	/** Runs LoadAction; false when it cancelled the wizard. */
	public boolean load()
	{
		LoadAction load = new LoadAction();
		load.initialize(services);
		load.execute(new WizardBeanEvent(this));
		return !"true".equalsIgnoreCase(database.getVariableValue(Variables.RT_CANCEL));
	}

	/** The feature panel, or null where its SkipCondition skips it. */
	public SwingFeatureControl panel()
	{
		WizardBean panel = new WizardBean();
		panel.initialize(services);
		panel.setBeanId("featurePanel");
		SkipCondition condition = new SkipCondition();
		condition.setInstall(true);
		condition.setUpdate(true);
		condition.setAddRemove(true);
		condition.setWizardBean(panel);
		if (!condition.evaluate())
			return null;
		SwingFeatureControl control = new SwingFeatureControl();
		control.initialize(services);
		return control;
	}

	/**
	 * The product actions in the wizard's order: install runs them forwards, uninstall backwards. The actions that read
	 * the first volume of the media (config/, SETUP.JAR, installp images) run before FeatureAction asks for the others.
	 */
	private ProductAction[] actions()
	{
		ProductAction[] actions = { new FrameworkAction(), new WizardAction(), new AixInstallpAction(), new FeatureAction() };
		for (ProductAction action : actions)
			action.initialize(services);
		return actions;
	}

	public long requiredBytes() throws Exception
	{
		ProductAction[] actions = actions();
		long bytes = 0;
		for (ProductAction action : actions)
			if (action instanceof FrameworkAction || action instanceof FeatureAction)
				bytes += action.getRequiredBytes().getTotalBytes();
		return bytes;
	}

	/** Runs the product actions, then registers or removes the install location. */
	public void run() throws Exception
	{
		ProductAction[] actions = actions();
		ProductActionSupport support = new ProductActionSupport(services, state);
		String productId = database.getVariableValue(Variables.PRODUCT_ID);
		String location = database.getVariableValue(Variables.PRODUCT_INSTALL_LOCATION);
		if (uninstall) {
			for (int i = actions.length - 1; i >= 0; i--)
				actions[i].uninstall(support);
			RegistryUtil.removeProduct(productId, location);
		} else {
			for (ProductAction action : actions)
				action.install(support);
			services.getUninstallerFolder().mkdirs();
			RegistryUtil.cleanRegistry(productId);
			if (!RegistryUtil.isProductInstalled(productId, location))
				RegistryUtil.addProduct(productId, location);
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 3) {
			System.out.println("Usage:  WizardExample <task I|P|A|U> <install source> <install location>");
			return;
		}
		WizardExample wizard = new WizardExample(args[0], args[1], args[2]);
		if (!wizard.load()) {
			System.out.println(wizard.database.getVariableValue(Variables.RT_MESSAGE));
			System.out.println("rt_status=" + wizard.database.getVariableValue(Variables.RT_STATUS));
			return;
		}
		if (!GraphicsEnvironment.isHeadless()) {
			SwingFeatureControl control = wizard.panel();
			if (control != null) {
				JDialog dialog = new JOptionPane(control.getNativeComponent()).createDialog("Features");
				dialog.addWindowListener(new WindowAdapter() {
					public void windowOpened(WindowEvent e)
					{
						((Component) control.getFirstFocusableComponent()).requestFocusInWindow();
					}
				});
				dialog.setVisible(true);
				dialog.dispose();
			}
		}
		System.out.println("Required bytes: " + wizard.requiredBytes());
		wizard.run();
		System.out.println("rt_status=" + wizard.database.getVariableValue(Variables.RT_STATUS));
		System.exit(0);
	}
}
