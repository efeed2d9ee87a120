/*
 * Builds command lines that launch the Eclipse standalone help classes and writes them into shell
 * or batch scripts inside the Eclipse directory. The constructor normalises the Java and Eclipse
 * paths and picks the help classpath entry. The getters for startup, shutdown and display pass a
 * command and a launcher class to createCommand, which joins them with the current data location
 * and plugin customization. So setDataLocation and setPlugincustomization take effect only for
 * commands built after they are called. The write methods choose a shell or batch variant from the
 * os.name property, save the lines through writeScript, and on the shell path run chmod 755 on the
 * new file.
 */
package com.ibm.idf.dsl.is.util;

import com.ibm.idf.dsl.Site;
import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.RuntimeUtil;
import com.ibm.idf.util.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class creates scripts for starting the Information Center standalone application.
 */
public class ScriptUtil
{
	public static final String SCRIPT_START_LINUX = "ic_startup.sh";
	public static final String SCRIPT_STOP_LINUX = "ic_shutdown.sh";
	public static final String SCRIPT_START_WIN = "ic_startup.bat";
	public static final String SCRIPT_STOP_WIN = "ic_shutdown.bat";
	
	public static final String PLATFORM_INFOCENTER = "org.eclipse.help.standalone.Infocenter";
	public static final String PLATFORM_HELP = "org.eclipse.help.standalone.Help";
	
	public static final String PARAM_ECLIPSE_HOME = "-eclipsehome";
	public static final String PARAM_CLASSPATH = "-classpath";
	public static final String PARAM_DATA = "-data";
	public static final String PARAM_PLUGIN_CUSTOMIZATION = "-plugincustomization";
	public static final String PARAM_PORT = "-port";
	public static final String PARAM_COMMAND = "-command";
	public static final String PARAM_NOEXEC = "-noexec";
	public static final String PARAM_SHOW_UPDATER = "-showUpdater";
	
	public static final String COMMAND_STARTUP = "start";
	public static final String COMMAND_SHUTDOWN = "shutdown";
	public static final String COMMAND_DISPLAY = "displayHelp";
	
	public static final String JAVA = "java";
	public static final String JAVAW = "javaw";
	
	public static final String BIN = "bin";
	public static final String HELP_BASE_JAR = "helpbase.jar";
	
	public static final String ECLIPSE_BASE_PLUGIN_PREFIX = "org.eclipse.help.base_";
	
	public static final String PARAM_CP = "-cp";
	public static final String ECLIPSE_BASE_STARTUPJAR = "startup.jar";
	public static final String ECLIPSE_BASE_MAIN = "org.eclipse.core.launcher.Main";
	public static final String PARAM_APPLICATION = "-application";
	public static final String ECLIPSE_BASE_STANDALONEUPDATE = "org.eclipse.update.core.standaloneUpdate";
	public static final String PARAM_FEATUREID = "-featureId";
	public static final String COMMAND_DISABLE = "disable";
	public static final String COMMAND_ENABLE = "enable";
	public static final String PARAM_CLEAN = "-clean";
	
	public static final String PARAM_VMARGS = "-vmargs";
	/**
	 * These heap settings go to the JVM only from createCommand, and only on platforms whose
	 * os.name does not contain WINDOW.
	 */
	public static final String PARAM_XMS = "-Xms256m"; 
	public static final String PARAM_XMX = "-Xmx2048M";
	
	/**
	 * Holds the full path to javaw, built by the constructor; createCommand and
	 * updateFeatureCommand launch with it.
	 */
	private String eclipseLocation = null;
	private String helpJarLocation = null;
	private String javaLocation = null;
	private String plugincustomization = null;
	/**
	 * Full path to the console java launcher; only the pre-install command uses it.
	 */
	private String javaLocationJava = null;
	
	
	/**
	 * Relative by default. createCommand passes it unchanged, so it resolves against the script's
	 * working directory. updateFeatureCommand prefixes it with the Eclipse location. Setting it to
	 * null drops -data from both.
	 */
	private String dataLocation = "workspace";
	
	
	public static final String SCRIPT_PREINSTALL_LINUX = "ic_preinstall.sh";
	public static final String SCRIPT_PREINSTALL_WIN = "ic_preinstall.bat";
	public static final String ECLIPSE_RSL_PREINSTALLTOOL = "com.ibm.idf.rsl.PreInstallTool";
	
	
	/**
	 * This contstructor takes to Strings: the Eclipse location and the Java location.
	 */
	public ScriptUtil(String eclipseLocation, String javaLocation) 
	throws Exception
	{
		// Logged before any checks, so a null argument still shows here. The NullPointerException
		// it then causes is caught, logged and rethrown below.
		LogUtil.info("Eclipse(" + eclipseLocation + ") Java(" + javaLocation + ")");
		try
		{
			
			// Ensures exactly one separator before bin, e.g. "/opt/jre" becomes "/opt/jre/" and
			// then "/opt/jre/bin/javaw" and "/opt/jre/bin/java".
			if (!javaLocation.endsWith(File.separator))
			{
				javaLocation += File.separator;
			}
			
			this.javaLocation = javaLocation + BIN + File.separator + JAVAW;
			this.javaLocationJava = javaLocation + BIN + File.separator + JAVA;
			// Drops one trailing separator so later joins such as eclipseLocation + File.separator
			// + "plugins" don't double it, e.g. "/opt/eclipse/" becomes "/opt/eclipse".
			if (eclipseLocation.endsWith(File.separator)) 
			{
				// remove the ending slash
				eclipseLocation = eclipseLocation.substring(0, eclipseLocation.length()-1);
			}
			
			// Must be set before getHelpBasePlugin runs, because that method lists the plugins
			// folder under this path.
			this.eclipseLocation = eclipseLocation;
			
			
			// TODO - FIND A BETTER BE TO DO THIS COMPARISON
			if (Site.isLarger("3.2.0", FrameworkUtil.getVersion(eclipseLocation)))
			{
				// When Site.isLarger reports "3.2.0" as larger than the framework version, the
				// classpath points at helpbase.jar inside the plugin folder. Otherwise it points
				// at the plugin entry itself. Either path is relative to the Eclipse directory,
				// which is why every script starts with a cd there.
				helpJarLocation = "plugins" + File.separator + getHelpBasePlugin() 
						+ File.separator + HELP_BASE_JAR;
			}
			else
			{
				helpJarLocation = "plugins" + File.separator + getHelpBasePlugin();
			}
		}
		catch (Exception e)
		{
			LogUtil.error("Error initializing script generator.", e);
			throw e;
		}
	}
	
	
	
	
	/**
	 * This method returns the name of the first help base plugin found in the plugins folder,
	 * or an empty string if there is none
	 */
	private String getHelpBasePlugin() throws Exception {
		// Only the first entry whose name has the help base prefix is kept, in whatever order
		// listFiles returns. Setting i to files.length ends the loop after that match.
		File[] files = (new File(eclipseLocation + File.separator + "plugins")).listFiles();
		String helpBasePlugin = "";
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().startsWith(ECLIPSE_BASE_PLUGIN_PREFIX)) {
				helpBasePlugin = files[i].getName();
				i=files.length;
			}
		}
		return helpBasePlugin;
	}




	/**
	 * Constructs a startup command string
	 * 
	 * @return startup command string
	 */
	public String getStartupCommand()
	throws Exception
	{
		// The server port is read from the framework at call time, and only the start command
		// carries a -port argument.
		return createCommand(COMMAND_STARTUP, 
							 PLATFORM_INFOCENTER, 
							 FrameworkUtil.getServerPort(eclipseLocation)+"");
		
	}
	
	/**
	 * Constructs a shutdown command string
	 * 
	 * @return shutdown command string
	 */
	public String getShutdownCommand()
	throws Exception
	{
		return createCommand(COMMAND_SHUTDOWN, 
							 PLATFORM_INFOCENTER, 
							 null);
	}
	
	/**
	 * Constructs a help command string
	 * 
	 * @return help command string
	 */
	public String getDisplayCommand()
	throws Exception
	{
		return createCommand(COMMAND_DISPLAY, 
							 PLATFORM_HELP, 
							 null);
	}
	
	/**
	 * Constructs a help shutdown command string
	 * 
	 * @return help shutdown command string
	 */
	public String getDisplayStopCommand()
	throws Exception
	{
		return createCommand(COMMAND_SHUTDOWN, 
				 PLATFORM_HELP, 
				 null);
	}
	
	/**
	 * Creates a command string using the supplied command and platform
	 * 
	 * @return command string
	 */
	private String createCommand(String command, String platform, String port)
	{
		
		// surround java executable with double quotes in case there are
		// spaces in the path
		String returnCommand = "\"" + javaLocation+"\"";
		
		// add classpath param and value, enclosing in double quotes since there
		// may be spaces in the path name
		returnCommand += " " + PARAM_CLASSPATH + " \"" + this.helpJarLocation + "\""; 
		
		// add execution platform
		returnCommand += " " + platform;
		
		// add eclipse home
		returnCommand += " " + PARAM_ECLIPSE_HOME + " \"" + this.eclipseLocation + "\"";
		
		// add data location
		if (dataLocation != null)
		{
			// The data value is quoted because it may hold spaces; the plugin customization value
			// below is appended without quotes.
			returnCommand += " " + PARAM_DATA + " \"" + dataLocation + "\"";
		}
		
		// add plugincustomization file
		if (plugincustomization != null)
		{
			returnCommand += " " + PARAM_PLUGIN_CUSTOMIZATION + " " + plugincustomization;
		}
		
		// add port
		if (port != null)
		{
			returnCommand += " " + PARAM_PORT + " " + port;
		}
		
		// add command
		returnCommand += " " + PARAM_COMMAND + " " + command;
		
		// add noexec
		returnCommand += " " + PARAM_NOEXEC; 
		
		// add show updater
		returnCommand += " " + PARAM_SHOW_UPDATER;
		
		// Any os.name without WINDOW, such as Linux or AIX, gets the heap arguments. They go last,
		// after -vmargs, so nothing else follows them. Example startup result:
		// "/opt/jre/bin/javaw" -classpath "plugins/x" org.eclipse.help.standalone.Infocenter
		// -eclipsehome "/opt/eclipse" -data "workspace" -port 8080 -command start -noexec
		// -showUpdater -vmargs -Xms256m -Xmx2048M
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOW") < 0)
		{		
			returnCommand += " " + PARAM_VMARGS + " " + PARAM_XMS + " " + PARAM_XMX;
		}
	
		return returnCommand;
		
	}
	
	
	//-----------------------------------------------------------------------------------
	public String updateFeatureCommand(String command, String featureId)
	{
		
		
		
		// Builds a launcher call to the standalone update application for one feature; the command
		// value, such as COMMAND_ENABLE, follows -command. The launcher and jar paths are unquoted
		// here.
		StringBuilder returnCommand = new StringBuilder(javaLocation);
			
		returnCommand.append(" ").append(PARAM_CP).append(" ").append(this.eclipseLocation + File.separator + ECLIPSE_BASE_STARTUPJAR); 
		
		String osName = System.getProperty("os.name").toUpperCase();
		
		if (osName.indexOf("AIX") > -1)
		{
			// On AIX the builder is replaced with a quoted launcher and jar path. Everything
			// appended afterwards is shared by both branches.
			returnCommand = new StringBuilder("\"" + javaLocation +"\"");
			returnCommand.append(" ").append(PARAM_CP).append(" \"").append(this.eclipseLocation + 
				File.separator + ECLIPSE_BASE_STARTUPJAR).append("\""); 
		}
		returnCommand.append(" ").append(ECLIPSE_BASE_MAIN);
		returnCommand.append(" ").append(PARAM_APPLICATION).append(" ").append(ECLIPSE_BASE_STANDALONEUPDATE);
		returnCommand.append(" ").append(PARAM_COMMAND).append(" ").append(command);
		returnCommand.append(" ").append(PARAM_FEATUREID).append(" ").append(featureId);
		if (dataLocation != null)
		{
			if (osName.indexOf("AIX") > -1)
			{
				returnCommand.append(" ").append(PARAM_DATA).append(" \"").append(this.eclipseLocation + 
				   File.separator + dataLocation + "\"");
			}
			else
			{
				// Non-AIX platforms get the data path unquoted, e.g. -data /opt/eclipse/workspace.
				returnCommand.append(" ").append(PARAM_DATA).append(" ").append(this.eclipseLocation + 
						File.separator + dataLocation );
			}
		}

		return returnCommand.toString();
	}
	
	//-----------------------------------------------------------------------------------
	
	
	/**
	 * Creates and saves the startup script for the current operating system
	 */
	public void writeStartupScript() throws Exception
	{
		String osName = System.getProperty("os.name").toUpperCase();
		// AIX and Linux both get the shell script; every other os.name, not only Windows, gets the
		// batch file.
		if (osName.indexOf("AIX") > -1){
			writeLinuxStartupScript();
		}
		else
		{
			if (osName.indexOf("LINUX") > -1)
				writeLinuxStartupScript();
			else
				writeWindowsStartupScript();
		}
	}
	
	public void writeWindowsStartupScript() throws Exception
	{
		String command = getStartupCommand();
		
		List script = new ArrayList();
		script.add("cd " + eclipseLocation);
		// On Windows_NT the start command treats its first quoted argument as the window title.
		// The command begins with the quoted java path, so the "Tomcat" title is supplied first to
		// keep that path from being consumed as the title.
		script.add("if \"%OS%\" == \"Windows_NT\" goto startNT");
		script.add("start "  + command);
		script.add("goto end");
		script.add(":startNT");
		script.add("start \"Tomcat\" " + command);
		script.add("goto end");
		script.add(":end");
		script.add("exit");
				
		writeScript(script, new File(eclipseLocation, SCRIPT_START_WIN));
	}
	
	public void writeLinuxStartupScript() throws Exception
	{
		List script = new ArrayList();
		script.add("cd " + eclipseLocation);
		// The trailing & puts the launcher in the background so the script can reach exit and
		// return.
		script.add(getStartupCommand() + " &");
		script.add("exit");
		writeScript(script, new File(eclipseLocation, SCRIPT_START_LINUX));
		
		// Runs with the Eclipse directory as working directory; without this the generated script
		// would not be executable.
		RuntimeUtil.runCommand("chmod 755 " + eclipseLocation + File.separator + SCRIPT_START_LINUX, null, new File(eclipseLocation));
	}
	
	/**
	 * Writes a shutdown scriptfile for the eclipsebase
	 * @throws Exception
	 */
	public void writeShutdownScript() throws Exception
	{
		// Uses the same platform split as writeStartupScript: AIX or Linux get a shell script,
		// anything else a batch file.
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.indexOf("AIX") > -1){
			writeLinuxShutdownScript();
		}
		else
		{
			if (osName.indexOf("LINUX") > -1)
				writeLinuxShutdownScript();
			else
				writeWindowsShutdownScript();
		}
	}
	
	public void writeWindowsShutdownScript() throws Exception
	{
		// The shutdown command has no -port argument, so createCommand skips it.
		String command = getShutdownCommand();
		
		List script = new ArrayList();
		script.add("cd " + eclipseLocation);
		script.add("if \"%OS%\" == \"Windows_NT\" goto startNT");
		script.add("start "  + command);
		script.add("goto end");
		script.add(":startNT");
		script.add("start \"Tomcat\" " + command);
		script.add("goto end");
		script.add(":end");
		script.add("exit");
				
		writeScript(script, new File(eclipseLocation, SCRIPT_STOP_WIN));
	}
	
	public void writeLinuxShutdownScript() throws Exception
	{
		List script = new ArrayList();
		script.add("cd " + eclipseLocation);
		script.add(getShutdownCommand() + " &");
		script.add("exit");
				
		writeScript(script, new File(eclipseLocation, SCRIPT_STOP_LINUX));
		
		// Marks the shutdown script executable, as is done for the startup script.
		RuntimeUtil.runCommand("chmod 755 " + eclipseLocation + File.separator + SCRIPT_STOP_LINUX, null, new File(eclipseLocation));
	
		
	}



	/**
	 * Writes the lines in UTF-8 through FileUtil and logs to both loggers. Failures are logged to
	 * both and rethrown, so callers see the original exception.
	 */
	public void writeScript(List script, File scriptFile) throws Exception
	{
		try 
		{
			FileUtil.writeforScript(scriptFile, script, false, XMLParser.UTF8, true);
			Log.info("Created script file: " + scriptFile.getPath());
			LogUtil.info("Created script file: " + scriptFile.getPath());
		}
		catch (Exception e) 
		{
			Log.error("Error creating script file: ", e);
			LogUtil.error("Error creating script file: ", e);
			throw e;
		}
	}




	public String getDataLocation() {
		return dataLocation;
	}




	public void setDataLocation(String dataLocation) {
		this.dataLocation = dataLocation;
	}




	public String getPlugincustomization() {
		return plugincustomization;
	}




	public void setPlugincustomization(String plugincustomization) {
		this.plugincustomization = plugincustomization;
	}

	/**
	 * creates a preinstall script
	 * 
	 * @throws Exception
	 */
	public void writePreInstallScript() throws Exception
	{
		// Uses the same platform split as the startup and shutdown writers.
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.indexOf("AIX") > -1){
			writeLinuxPreInstallScript();
		}
		else
		{
			if (osName.indexOf("LINUX") > -1)
				writeLinuxPreInstallScript();
			else
				writeWindowsPreInstallScript();
		}
	
	}




	public void writeWindowsPreInstallScript() throws Exception
	{
		// The batch layout matches the startup script, including the "Tomcat" title on Windows_NT,
		// but runs the pre-install tool instead.
		String command = getPreInstallCommand();
		
		List script = new ArrayList();
		script.add("cd " + eclipseLocation);
		script.add("if \"%OS%\" == \"Windows_NT\" goto startNT");
		script.add("start "  + command);
		script.add("goto end");
		script.add(":startNT");
		script.add("start \"Tomcat\" " + command);
		script.add("goto end");
		script.add(":end");
		script.add("exit");
				
		writeScript(script, new File(eclipseLocation, SCRIPT_PREINSTALL_WIN));
		
	}




	public void writeLinuxPreInstallScript() throws Exception
	{
		List script = new ArrayList();
		script.add("cd " + eclipseLocation);
		script.add(getPreInstallCommand() + " &");
		script.add("exit");
				
		writeScript(script, new File(eclipseLocation, SCRIPT_PREINSTALL_LINUX));
		
		// Runs chmod after the file is written, with the Eclipse directory as working directory.
		RuntimeUtil.runCommand("chmod 755 " + eclipseLocation + File.separator + SCRIPT_PREINSTALL_LINUX, null, new File(eclipseLocation));
		
	}
	
	private String getPreInstallCommand()
	throws Exception
	{
		// Uses the console java launcher rather than javaw. startup.jar is given as a relative
		// path, so the command relies on the script's cd into the Eclipse directory. The -clean
		// flag is always appended.
		StringBuilder returnCommand = new StringBuilder("\"" + javaLocationJava +"\"");
		
		returnCommand.append(" ").append(PARAM_CP).append(" ").append(ECLIPSE_BASE_STARTUPJAR); 
		
	
		returnCommand.append(" ").append(ECLIPSE_BASE_MAIN);
		returnCommand.append(" ").append(PARAM_APPLICATION).append(" ").append(ECLIPSE_RSL_PREINSTALLTOOL);
		returnCommand.append(" ").append(PARAM_CLEAN);
		
		return returnCommand.toString();
		
	}
}
