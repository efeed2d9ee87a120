/*
 * Manages a local help-framework server installation. It reads and rewrites the port and version
 * kept as properties in the framework folder's .eclipseproduct file, starts and stops the server
 * with the platform's startup or shutdown script, and polls the server's help page to see whether
 * it answers. A .dependents properties file in the same folder records which product ids use the
 * framework, and the in-use checks count its entries. The remaining helpers pick a free port from
 * 4411 up, set file permissions recursively through the InstallShield file service, run a feature
 * update command built by ScriptUtil, and detect a non-root user on AIX.
 */
package com.ibm.idf.dsl.is.util;

import com.ibm.idf.dsl.Site;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.RuntimeUtil;
import com.ibm.idf.util.TimeUtil;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.file.GenericFileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;

public class FrameworkUtil
{
	//*********************************************************************************************
	//
	//	Fields
	//
	//*********************************************************************************************
	public static final String ACTIVE = "ACTIVE";
	public static final String DEPENDENTS_FILE = ".dependents";
	public static final String IC_URL_END = "/help/index.jsp";
	public static final String IC_URL_START = "http://localhost:";
	public static final String PLATFORM_AIX = "AIX";
	public static final String PLATFORM_WINDOW = "WINDOW";
	public static final String PLATFORM_LINUX = "LINUX";
	public static final String PORT = "port";
	public static final String PRODUCT_FILE = ".eclipseproduct";
	public static final String SP_OS_NAME = "os.name";
	
	//*********************************************************************************************
	//
	//	Methods
	//
	//*********************************************************************************************
	public static String getVersion( String frameworkFolderPath )
		throws Exception
	{
		File frameworkFolder = new File( frameworkFolderPath );
		Properties properties = getProperties( frameworkFolder );
		// A missing product file or a missing version key leaves the result at "-1".
		String version = "-1";
		if ( properties != null )
			if ( properties.containsKey( "version" ) )
				version = properties.getProperty( "version" );
		LogUtil.info( "Location(" + frameworkFolder.getPath() + ") Version(" + version + ")" );
		return version;
	}
	
	public static int getServerPort( String frameworkFolderPath )
		throws Exception
	{
		File frameworkFolder = new File( frameworkFolderPath );
		Properties properties = getProperties( frameworkFolder );
		int port = -1;
		if ( properties != null )
		{
			String portValue = properties.getProperty( PORT );
			if ( portValue != null )
				port = ( new Integer( portValue.trim() ) ).intValue();
		}
		LogUtil.info( "Location(" + frameworkFolderPath + ") Port(" + port + ")" );
		return port;
	}
	
	public static void setServerPort( GenericFileService fileService, String frameworkFolderPath, int port )
		throws Exception
	{
		File frameworkFolder = new File( frameworkFolderPath );
		Properties properties = getProperties( frameworkFolder );
		try
		{
			File productFile = new File( frameworkFolder, PRODUCT_FILE );
			FileAttributes attributes = new FileAttributes();
			// The product file is set to mode 0700 through the file service before it is
			// rewritten, so its owner can write to it.
			attributes.setAttributes( 0700 );
			fileService.setFileAttributes( productFile.getPath(), attributes );
			// All other properties read from the file are written back unchanged; only the port
			// entry is replaced, so port 4412 is stored as port=4412.
			properties.setProperty( PORT, "" + port );
			FileOutputStream fileOutputStream = new FileOutputStream( productFile );
			properties.store( fileOutputStream, "" );
			fileOutputStream.close();
			LogUtil.info( "Set port:  Location(" + frameworkFolderPath + " Port(" + port + ")" );
			Log.info( "Using port:  " + port );
		}
		catch ( Exception e )
		{
			LogUtil.error( "Error setting the port: " + frameworkFolderPath, e );
			throw e;
		}
	}
	
	public static void startServer( String frameworkFolderPath )
		throws Exception
	{
		File frameworkFolder = new File( frameworkFolderPath );
		try
		{
			String command = null;
			// The OS name is matched by substring after upper-casing, so a name containing WINDOW
			// selects the .bat script, and names containing AIX or LINUX run the .sh script
			// through /bin/sh.
			if ( ( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_WINDOW ) ) > -1 )
				command = frameworkFolder + File.separator + "ic_startup.bat";
			else if ( ( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_AIX ) ) > -1 ||
					( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_LINUX ) ) > -1 )
				command = "/bin/sh " + frameworkFolder + File.separator + "ic_startup.sh";
			int returnCode = RuntimeUtil.runCommand( command, null, frameworkFolder );
			// Only exit code 1 is treated as a failure; any other code counts as a successful
			// start.
			if ( returnCode == 1 )
				throw new Exception( "Runtime command failed: " + command );
			// The two-second pause gives the server time to come up before the caller goes on.
			Thread.sleep( 2000 );
			Log.info( "Started the server: " + frameworkFolder );
			LogUtil.info( "Started the server: " + frameworkFolder );
		}
		catch ( Exception e )
		{
			Log.error( "Error starting the server: " + frameworkFolder, e );
			LogUtil.error("Error starting the server: " + frameworkFolder, e );
			// The error is written to both logs and then rethrown.
			throw e;
		}
	}
	
	public static void stopServer( String frameworkFolderPath )
	{
		File frameworkFolder = new File( frameworkFolderPath );
		try
		{
			String command = null;
			if ( ( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_WINDOW ) ) > -1 )
				command = frameworkFolder + File.separator + "ic_shutdown.bat";
			else if ( ( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_AIX ) ) > -1 ||
				( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_LINUX ) ) > -1 )
				command = "/bin/sh " + frameworkFolder + File.separator + "ic_shutdown.sh";
			int returnCode = RuntimeUtil.runCommand( command, null, frameworkFolder );
			if ( returnCode == 1 )
				throw new Exception( "Runtime command failed: " + command );
			Thread.sleep( 2000 );
			Log.info( "Stopped the server:  " + frameworkFolderPath );
			LogUtil.info( "Stopped the server:  " + frameworkFolderPath );
		}
		catch ( Exception e )
		{
			// Unlike startServer, every failure here is caught and logged only as info, so callers
			// can ask for a stop whether or not the server is running.
			Log.info( "Unable to stop the server, it may not be running: " + frameworkFolderPath );
			LogUtil.info( "Unable to stop the server, it may not be running: " + frameworkFolderPath );
		}
	}
	
	public static boolean isServerRunning( String frameworkFolderPath )
		throws Exception
	{
		URL url = Site.createURL( IC_URL_START + getServerPort( frameworkFolderPath ) + IC_URL_END );
		LogUtil.info( "URL("+url+")" );
		HttpURLConnection urlConnection = null;
		try
		{	
			urlConnection = ( HttpURLConnection ) url.openConnection();	
			// Reads time out after 120 seconds, and only an HTTP 200 answer counts as running.
			urlConnection.setReadTimeout( 120000 );
			int response = urlConnection.getResponseCode();
			if(response == HttpURLConnection.HTTP_OK){
				LogUtil.info( "Server is running: " + url );
				return true;
			} else {
				LogUtil.info( "Response code is: " + response );
				return false;
			}
				
		} catch ( SocketTimeoutException e ) {
			// On a timeout or any other connection failure the method sleeps five seconds before
			// returning false, so a caller polling in a loop is paced by these waits.
			LogUtil.info( "Unable to connect , waiting: " + url );
			Thread.sleep( 5000 );
		} catch ( Exception e ) {
			LogUtil.info( "Unable to  get response, waiting: " + url );
			Thread.sleep( 5000 );
		} finally {
			// The connection is released on every path, including the early returns.
			if (urlConnection != null ){
				urlConnection.disconnect();
			}
		}
		LogUtil.info( "Server is not running, connection timeout or fail to get response: " + " " + url );
		return false;
	}
	
	public static int findOpenPort()
	{
		int port = 4411;
		// Ports are tried upward from 4411 until one is free; scanning stops at 4500, which is
		// returned when 4411 through 4499 are all taken.
		while ( !isPortOpen( port ) && port < 4500 )
			port++;
		return port;
	}
	
	public static boolean isPortOpen( int port )
	{
		try
		{
			// A port counts as open when a server socket can be bound to it and closed at once;
			// any failure, such as the port being in use, counts as not open.
			new ServerSocket( port ).close();
		}
		catch ( Exception e )
		{
			LogUtil.warning( "Unable to determine if the port is open: " + e.toString() );
			return false;
		}
		return true;
	}
	
	public static void registerProduct( String frameworkFolderPath, String productId )
		throws Exception
	{
		String info = "Location(" + frameworkFolderPath + ") Product(" + productId + ")";
		try
		{
			File file = new File( frameworkFolderPath, DEPENDENTS_FILE );
			// createNewFile makes an empty file on the first registration and does nothing if the
			// file already exists, so the load below always has a file to read.
			file.createNewFile();
			Properties properties = new Properties();
			FileInputStream fileInputStream = new FileInputStream( file );
			properties.load( fileInputStream );
			fileInputStream.close();
			// Registering the same product id again only rewrites its ACTIVE entry; the comment
			// written to the file is the current time string.
			properties.setProperty( productId, ACTIVE );
			FileOutputStream fileOutputStream = new FileOutputStream( file );
			properties.store( fileOutputStream, TimeUtil.getTimeString() );
			fileOutputStream.close();
			LogUtil.info( "Registered dependency on Framework:  " + info );
			Log.info( "Registered dependency on Framework:  " + productId );
		}
		catch ( Exception e )
		{
			LogUtil.error( "Error registering dependency on Framework:  " + info, e );
			Log.error( "Error registering dependency on Framework:  " + info, e );
			throw e;
		}
	}
	
	public static void unregisterProduct( String frameworkPath, String productId )
		throws Exception
	{
		String info = "location(" + frameworkPath + ") ProductID(" + productId + ")";
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{
			File file = new File( frameworkPath, DEPENDENTS_FILE );
			Properties properties = new Properties();
			// A missing .dependents file throws here and is caught below; read and write errors
			// are logged and not rethrown.
			fileInputStream = new FileInputStream( file );
			properties.load( fileInputStream );
			fileInputStream.close();
			fileInputStream = null;
			// Removing an id that is not registered leaves the entries unchanged, but the file is
			// still rewritten.
			properties.remove( productId );
			fileOutputStream = new FileOutputStream( file );
			properties.store( fileOutputStream, TimeUtil.getTimeString() );
			LogUtil.info( "Unregistered dependency on Framework:  " + info );
			Log.info( "Unregistered dependency on Framework:  " + productId );
		}
		catch ( Exception e )
		{
			LogUtil.error( "Error unregistering dependency on Framework:  " + info, e );
			Log.error( "Error unregistering dependency on Framework:  " + info, e );
		}
		finally
		{
			if ( fileInputStream != null )
				fileInputStream.close();
			if ( fileOutputStream != null )
				fileOutputStream.close();
		}
	}
	
	public static boolean isFrameworkInUse( String frameworkPath )
	{
		boolean isInUse = false;
		FileInputStream fileInputStream = null;
		try
		{
			File file = new File( frameworkPath, DEPENDENTS_FILE );
			if ( file.exists() )
			{
				Properties properties = new Properties();
				fileInputStream = new FileInputStream( file );
				properties.load( fileInputStream );
				// Any single entry marks the framework as in use; a missing or unreadable file
				// gives false.
				if ( !properties.isEmpty() )
					isInUse = true;
			}
		}
		catch ( Exception e )
		{
			LogUtil.info( "Unable to determine if Framework is in use: " + e );
		}
		finally
		{
			try
			{
				if ( fileInputStream != null )
					fileInputStream.close();
			}
			catch ( Exception e ) {}
		}
		LogUtil.info( "Location(" + frameworkPath + ") InUse(" + isInUse + ")" );
		return isInUse;
	}
		
	public static boolean isMultiProductInUse( String frameworkPath )
	{
		boolean isMultiInUse = false;
		FileInputStream fileInputStream = null;
		try
		{
			File file = new File( frameworkPath, DEPENDENTS_FILE );
			if ( file.exists() )
			{
				Properties properties = new Properties();
				fileInputStream = new FileInputStream( file );
				properties.load( fileInputStream );
				int size = properties.size();
				// True only with more than two entries: three registered ids give true and two
				// give false.
				if ( size > 2 )
					isMultiInUse = true;
			}
		}
		catch ( Exception e )
		{
			LogUtil.info( "Unable to determine if Framework is used by more than two products: " + e );
		}
		finally
		{
			try
			{
				if ( fileInputStream != null )
					fileInputStream.close();
			}
			catch ( Exception e ) {}
		}
		LogUtil.info( "Location(" + frameworkPath + ") InUse(" + isMultiInUse + ")" );
		return isMultiInUse;
	}

	private static Properties getProperties( File frameworkFolder )
		throws Exception
	{
		Properties properties = null;
		FileInputStream fileInputStream = null;
		try
		{
			File productFile = new File( frameworkFolder, PRODUCT_FILE );
			properties = new Properties();
			fileInputStream = new FileInputStream( productFile );
			properties.load( fileInputStream );
		}
		catch ( Exception e )
		{
			// The warning is logged and the properties loaded so far are returned, empty when the
			// file is missing, which is why getVersion and getServerPort fall back to -1.
			LogUtil.warning( "Unable to load product file:" + e );
		}
		finally
		{
			if ( fileInputStream != null )
				fileInputStream.close();
		}
		
		return properties;
	}
	
	//Based on the parameter filePath, recursively sets the full access to the file or folder.
	public static void setFullAccess( String filePath, GenericFileService fileService )
	{
		File file = new File( filePath );
		if ( !file.exists() )
			return;
		try
		{
			FileAttributes attr = new FileAttributes();
			// Mode 0777 is set on the path itself first, then folders are walked recursively; a
			// failure on one entry is logged as a warning and the walk goes on.
			attr.setAttributes( 0777 );
			fileService.setFileAttributes( file.getPath(), attr );
		} 
		catch (Exception e)
		{
			LogUtil.warning( e.toString() );
		}
		if ( !file.isFile() )
		{
			File[] files = file.listFiles();
			// listFiles can return null for a folder that cannot be read, which the loop condition
			// guards against.
			for (int i = 0; files != null && i < files.length; i++) 
			{
				setFullAccess( files[i].getPath(), fileService );
			}
		}
	}
	
	public static void setWriteAccess( String filePath, GenericFileService fileService )
	{
		File file = new File( filePath );
		// A path that does not exist is skipped without any log entry.
		if ( !file.exists() )
			return;
		try
		{
			FileAttributes attr = new FileAttributes();
			attr.setAttributes( 020 );
			fileService.setFileAttributes( file.getPath(), attr );
			attr.setAttributes( 07 );
			fileService.setFileAttributes( file.getPath(), attr );
		} 
		catch (Exception e)
		{
			LogUtil.warning( e.toString() );
		}
		if ( !file.isFile() )
		{
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) 
			{
				setFullAccess( files[i].getPath(), fileService );
			}
		}
	}

	public static void updateFeatures( String basePath, String location, String featureId, String type )
		throws Exception
	{
		File frameworkFolder = new File( basePath );
		try
		{
			// ScriptUtil builds the command from the base path, location, update type and feature
			// id; the command runs with the base path as its working folder.
			ScriptUtil su = new ScriptUtil( basePath, location );
			String command = su.updateFeatureCommand(type, featureId);
			LogUtil.info( command );
			int returnCode = RuntimeUtil.runCommand( command, null, frameworkFolder );
			// As in startServer, only exit code 1 counts as a failure.
			if ( returnCode == 1 )
				throw new Exception( "Runtime command failed: " + command );
			Thread.sleep( 2000 );
			Log.info( "Update features: " + basePath );
			Log.info( type + " the featureId: " + featureId );
			LogUtil.info( "Update features: " + basePath );
			LogUtil.info( type + " the featureId: " + featureId );
		}
		catch (Exception e)
		{
			Log.error( "Error updating the features: " + basePath + " " + type + " featureId - " + featureId, e);
			LogUtil.error( "Error updating the features: " + basePath + " " + type + " featureId - " + featureId, e );
			throw e;
		}
	}
	
	public static boolean isAIXAndNonRoot() {
		
		boolean isAIXAndNonRoot = false;
		String userName;
		
		// True only on AIX when the user.name property is not root in any letter case; on other
		// platforms the result is always false.
		if ( ( System.getProperty( SP_OS_NAME ).toUpperCase().indexOf( PLATFORM_AIX ) ) > -1 ) {
			userName = System.getProperty( "user.name" );
			LogUtil.info("user name: "+ userName);
			if (!userName.equalsIgnoreCase("root")) isAIXAndNonRoot = true;
		}
		return isAIXAndNonRoot;
	}
	
}
