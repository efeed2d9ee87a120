/*
 * Holds the string names shared across the installer: wizard and runtime variable names read from
 * the installer database, resource bundle keys for messages and panels, fixed literals, and path
 * templates. Nothing here runs logic except the static initializers, which build the path
 * templates by joining earlier fields in declaration order. Callers such as AixInstallpAction pass
 * names like these to ISDatabase.getVariableValue or LocalizedStringResolver.resolve. The path
 * templates are plain text in $N, $J and $V form and must be expanded by a resolver before they
 * name real files.
 */
package com.ibm.idf.dsl.is;

/********************************************************************************
 * Internal variables and constants used by every function.
 * Variable names use the form *_ and external resource bundle keys the form *.
 *******************************************************************************/

public class Variables { 

	// Custom variables
	public static String JAVA_LOCATION = "java_location";
	public static String PRODUCT_FEATURE_PREFIX = "product_featurePrefix";
	/**
	 * At class initialization this name is joined with PRODUCT_INSTALL_LOCATION into several path
	 * templates below. These fields are not final, so assigning a new name later leaves those
	 * templates holding the old one.
	 */
	public static String PRODUCT_ID = "product_id";
	public static String PRODUCT_INSTALL_LOCATION = "product_installLocation";
	public static String PRODUCT_PRIMARY_PLUGIN = "product_primaryPlugin";
	public static String PRODUCT_SITE_INSTALL = "product_siteInstall";
	public static String PRODUCT_SITE_UPDATE = "product_siteUpdate";
	public static String PRODUCT_VERSION = "product_version";
	public static String PRODUCT_WEBSITE = "product_website";
	/**
	 * AixInstallpAction reads this variable's value and uses it as the resource bundle name when
	 * it resolves AIX_PROGRESS_BAR into the display name for installp progress messages.
	 */
	public static String WIZARD_MRI = "wizard_mri";
	
	// Internal Wizard Variables 
	public static String WIZARD_INSTALL = "wizard_install";
	public static String WIZARD_ADDREMOVE = "wizard_addRemove";
	public static String WIZARD_UPDATE = "wizard_update";
	public static String WIZARD_RUN = "wizard_run";
	public static String WIZARD_FEATURES = "wizard_features";
	public static String WIZARD_LANGUAGES = "wizard_languages";
	public static String WIZARD_AS400 = "wizard_as400";
	
	// AIX Variables
	public static String AIX_INSTALLP = "aix_installpPackage";
	/**
	 * AixInstallpAction reads this location only after aix_installpPackage converts to true
	 * through new Boolean. That conversion accepts "true" in any case and treats null or any other
	 * text as false. The value is then run through resolveString and passed to installp -aXgd as
	 * the package source.
	 */
	public static String AIX_INSTALLP_LOCATION = "aix_installpPackageInstall";

	// Combined feature listing
	public final static String COMBINED_FEATURE = "combined_feature";

	// Error messages
	public final static String ERROR_ACCESS_SYSTEM = "ERROR.ACCESS_SYSTEM";
	public final static String ERROR_ACCESS_USER = "ERROR.ACCESS_USER";
	public final static String ERROR_CONNECTION = "ERROR.CONNECTION";
	public final static String ERROR_CONNECTION_LOST = "ERROR.CONNECTION_LOST";
	public final static String ERROR_FIND_CD = "ERROR.FIND_CD";
	public final static String ERROR_FIND_CD_NUMBER = "ERROR.FIND_CD_NUMBER";
	public final static String ERROR_FIND_DVD = "ERROR.FIND_DVD";
	public final static String ERROR_FIND_DVD_NUMBER = "ERROR.FIND_DVD_NUMBER";
	public final static String ERROR_SPACE = "ERROR.SPACE";
	public final static String ERROR_SPACE_AVAILABLE = "ERROR.SPACE_AVAILABLE";
	public final static String ERROR_SPACE_REQUIRED = "ERROR.SPACE_REQUIRED";
	public final static String ERROR_SPACE_HELP = "ERROR.SPACE_HELP";

	// Generic true strings
	public final static String YES = "YES";
	public final static String NO = "NO";

	// Generic messages
	public final static String MESSAGE_AUTHORITY = "MESSAGE.AUTHORITY";
	/**
	 * The key text differs from the field name, so search bundles for MESSAGE.INDEXING.
	 */
	public final static String MESSAGE_BUILDING_INDEXES = "MESSAGE.INDEXING";
	public final static String MESSAGE_EXIT_QUESTION = "MESSAGE.EXIT_QUESTION";
	public final static String MESSAGE_INSERT_CD = "MESSAGE.INSERT_CD";
	public final static String MESSAGE_INSERT_DVD = "MESSAGE.INSERT_DVD";
	public final static String MESSAGE_INSERT_CD_NUMBER = "MESSAGE.INSERT_CD_NUMBER";
	public final static String MESSAGE_INSERT_DVD_NUMBER = "MESSAGE.INSERT_DVD_NUMBER";
	public final static String MESSAGE_UPDATES_NONE = "MESSAGE.UPDATES_NONE";

	// Customization panels messages
	public final static String PANEL_FEATURE_CUSTOM_SELECT_ALL = "D.FEATURE_CUSTOM.SELECT_ALL";
	public final static String PANEL_FEATURE_CUSTOM_DESELECT_ALL = "D.FEATURE_CUSTOM.DESELECT_ALL";
	public final static String PANEL_FEATURE_CUSTOM_SIZE = "D.FEATURE_CUSTOM.SIZE_FIELD";
	public final static String PANEL_PREVIEW_LOCATION = "D.PREVIEW.LOCATION";
	public final static String PANEL_PREVIEW_LANGUAGE = "D.PREVIEW.LANGUAGE";
	public final static String PANEL_PREVIEW_FEATURES = "D.PREVIEW.FEATURES";
	public final static String PANEL_PREVIEW_SIZE = "D.PREVIEW.SIZE";
	public final static String PANEL_PREVIEW_FEATURES_NONE = "D.PREVIEW.FEATURES_NONE";
	public final static String PANEL_FINISH_LOG = "D.FINISH.LOG_FIELD";
	public final static String PANEL_FINISH_TEXT = "D.FINISH.TEXT";
	public final static String PANEL_FINISH_HEADER_FAIL = ".FINISH.HEADER_FAIL";
	public final static String PANEL_LOAD_PROGRESS_AVAILABLE = "D.LOAD_PROGRESS.EXAMINE_AVAILABLE";

	// Loading bar labels
	public final static String SIZE_MB = "SIZE_MB";
	public final static String STATUS_COPYING = "STATUS_COPYING";
	public final static String STATUS_REMOVING = "STATUS_REMOVING";

	public final static String MRI_OK = "OK";
	public final static String MRI_CANCEL = "CANCEL";

	/**
	 * Resolved in the bundle named by wizard_mri. The result is the single argument to the AIX
	 * unarchiving and installing status messages.
	 */
	public final static String AIX_PROGRESS_BAR = "I.PROGRESS.AIX";
	
	// Product action messages
	public final static String PANEL_RUN = "D.LAUNCHPAD.BUTTON5_DESCRIPTION";
	public final static String PANEL_STOP = "D.LAUNCHPAD.BUTTON4_DESCRIPTION";
	public final static String RUN_FROM_MEDIA_MSG = "MESSAGE.WAIT";

	// Dynamic properties [Features/Languages]
	public static String PRODUCT_RESOURCE_BUNDLE = "ProductResources";
	public static String PRODUCT_NAME = "PRODUCT_NAME";
	public static String PRODUCT_NAME_VERSION = "PRODUCT_NAME_VERSION";

	// Namespace variables
	public static String MENU_FOLDER = "MENU_FOLDER";
	public static String MENU_PRODUCT = "MENU_PRODUCT";
	public static String MENU_INTERNET = "MENU_INTERNET";
	public static String MENU_UPDATE = "MENU_UPDATE";
	public static String MENU_ADDREMOVE = "MENU_ADDREMOVE";
	public static String MENU_UNINSTALL = "MENU_UNINSTALL";

	// Panel properties
	public final static String PANEL_INSTALLATION_TYPE_TYPICAL = "panel_installationType_typical";
	public final static String PANEL_INSTALLATION_TYPE_CUSTOM = "panel_installationType_custom";
	public final static String PANEL_LOCATION_TYPE_LOCAL = "panel_locationType_local";
	public final static String PANEL_LOCATION_TYPE_REMOTE = "panel_locationType_remote";
	public final static String PANEL_DESTINATION_TYPE_EXISTING = "panel_destinationType_existing";
	public final static String PANEL_DESTINATION_TYPE_NEW = "panel_destinationType_new";
	public final static String PANEL_LANGUAGE_ID = "panel_language_id";
	
	// Runtime variables
	public static String RT_AS400 = "rt_as400";
	public static String RT_CANCEL = "rt_cancel";
	public static String RT_MESSAGE = "rt_message";
	public static String RT_PRODUCT_INSTALLED = "rt_productInstalled";
	/**
	 * The value of this runtime variable selects what AixInstallpAction.install does. It is
	 * compared, ignoring case, with the install, update and add/remove codes below, and any other
	 * value, the uninstall code included, only logs a warning. A missing value makes the call on
	 * null throw, which install's catch logs.
	 */
	public static String RT_TASK = "rt_task";
	/**
	 * Only this code leads install to run installp, and because the comparison ignores case, "i"
	 * matches too.
	 */
	public static String RT_TASK_INSTALL = "I";
	public static String RT_TASK_ADDREMOVE = "A";
	/**
	 * Update and add/remove are accepted by AixInstallpAction.install but skip the installp step.
	 */
	public static String RT_TASK_UPDATE = "P";
	public static String RT_TASK_UNINSTALL = "U";
	public static String RT_STATUS = "rt_status";

	// Static variables
	public static String STATIC_ECLIPSE_ID = "eclipse";
	/**
	 * Declared before LOCATION_AS400_LOG_FILE, which joins it at class initialization into
	 * qibm/userdata/Eclipse/wizard.log.
	 */
	public static String STATIC_INSTALL_LOCATION_AS400 = "qibm/userdata/Eclipse";
	public static String STATIC_ISDB = "/ibm/04122006";
	public static String STATIC_LOG = "log";
	public static String STATIC_CUSTOMIZATION_INI = "plugin_customization.ini";
	/**
	 * Bytes in one megabyte, 1024 × 1024. For example, 5242880 bytes divided by it with int
	 * arithmetic gives 5, and any remainder is dropped.
	 */
	public static int STATIC_MEGABYTE = 1048576;
	
	// Special variable literals
	public final static String BACK = "back";
	public final static String CANCEL = "cancel";
	public final static String CD = "cd";
	public final static String DVD = "dvd";
	public final static String ERROR = "error";
	public final static String EXIT = "exit";
	/**
	 * Lowercase, unlike YES and NO above, so a case-sensitive equals against one pair never
	 * matches the other.
	 */
	public final static String FALSE = "false";
	public final static String FINISH = "finish";
	public final static String INSTALL = "install";
	public final static String LOGS = "logs";
	public final static String NEXT = "next";
	public final static String OK = "ok";
	public final static String TRUE = "true";
	public final static String WORKSPACE = "workspace";
	public final static String UNINSTALL = "uninstall";
	public final static String RUN = "RUN";
	public final static String STOP = "STOP";

	// Fixed files Variables
	public static String LOCATION_AS400_LOG_FILE = STATIC_INSTALL_LOCATION_AS400 + "/wizard.log";

	// Fixed directories
	public static String LOCATION_CONFIG = "$N($J(is.external.home)/config)";
	/**
	 * Templates in this group are rooted at whatever is.external.home resolves to, while the
	 * LOCATION_INSTALLED_* templates below are rooted at the product_installLocation variable.
	 */
	public static String LOCATION_CONFIG_FILE = "$N($J(is.external.home)/config/config.properties)";
	public static String LOCATION_ECLIPSE = "$N($J(is.external.home)/eclipse)";
	public static String LOCATION_LEGAL = "$N($J(is.external.home)/config/legal)";
	public static String LOCATION_MRI_FOLDER = "$N($J(is.external.home)/config/mri)";
	public static String LOCATION_SETUP_FILE = "$N($J(is.external.home)/SETUP.JAR)";

	// Customizable directories
	public static String LOCATION_INSTALLED_CONFIG = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/config)";
	public static String LOCATION_INSTALLED_CONFIG_FILE = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/config" + 
			"/config.properties)";
	/**
	 * Unlike its neighbours it omits $V(product_id), so the eclipse directory sits directly under
	 * the install location rather than inside the product folder.
	 */
	public static String LOCATION_INSTALLED_ECLIPSE = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/eclipse)";
	public static String LOCATION_INSTALLED_MRI = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/config/mri)";
	public static String LOCATION_INSTALLED_PRODUCT = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + "))";

	/**
	 * Uses LOGS ("logs"), not STATIC_LOG ("log"), giving
	 * $N($V(product_installLocation)/$V(product_id)/logs/wizard.log).
	 */
	public static String LOCATION_INSTALLED_LOG_FILE = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/" + LOGS + "/wizard.log)";
	public static String LOCATION_INSTALLED_SETUP_FILE = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/SETUP.JAR)";
	public static String LOCATION_INSTALLED_STARTCMD_FILE = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/config/startcmd.exe)";

	// Uninstall directories
	public static String LOCATION_UNINSTALL_CONFIG = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/" + UNINSTALL + "/config" + 
			")";
	/**
	 * The /.. step climbs one level above is.external.home, so this template and
	 * LOCATION_UNINSTALL_MRI_FOLDER point next to the external home rather than inside it. The
	 * other uninstall templates start from the install location instead.
	 */
	public static String LOCATION_UNINSTALL_CONFIG_FILE = "$N($J(is.external.home)/../config/config.properties)";
	public static String LOCATION_UNINSTALL_MRI_FOLDER = "$N($J(is.external.home)/../config/mri)";
	/**
	 * Joins to $N($V(product_installLocation)/$V(product_id)/uninstall/startcmd.exe), the
	 * uninstall counterpart of LOCATION_INSTALLED_STARTCMD_FILE.
	 */
	public static String LOCATION_UNINSTALL_STARTCMD_FILE = "$N($V(" + PRODUCT_INSTALL_LOCATION + ")/$V(" + PRODUCT_ID + ")/" + UNINSTALL + "/startcmd.exe)";
}
