/*
 * Command-line driver that builds install outputs from an XML configuration file. main takes five
 * arguments. The constructor checks that the build folder and the configuration file exist and
 * sets up logging. run finds the build element with the requested id, runs site generation and
 * then stack generation. The static load helpers fetch a file, element, attribute or property and
 * throw a message naming what is missing instead of returning null or empty, and getFileSize adds
 * up the sizes of the files a build element lists.
 */
package com.ibm.idf.dsl.is.util;

import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.XMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class BuildUtil
{
	//*********************************************************************************************
	//
	//	Fields
	//
	//*********************************************************************************************
	public static final String MSG_FILE_DNE = "A required file does not exist: ";
	public static final String MSG_MISSING_PROPERTY_ERROR =
		"The configuration file is missing a required property: ";
	
	private File buildFolder = null;
	private String nlid = null;
	private File configFile = null;
	private String buildid = null;
	private boolean showErrors = true;
	
	//*********************************************************************************************
	//
	//	Constructors
	//
	//*********************************************************************************************
	public BuildUtil( String buildFolderPath, String nlid, String configFilePath, String buildid, String showErrors )
		throws Exception
	{
		// Both paths must already exist; loadFile throws FileNotFoundException otherwise, before
		// logging is set up.
		this.buildFolder = loadFile( null, buildFolderPath );
		this.nlid = nlid;
		this.configFile = loadFile( null, configFilePath );
		this.buildid = buildid;
		// Only the text "true", in any letter case, turns error display on; null or any other text
		// turns it off.
		this.showErrors = new Boolean( showErrors ).booleanValue();
		try
		{
			LogUtil.displayLog = true;
			// The log goes to build.log in the build folder; making that path as folders and then
			// deleting its last part keeps the parent folders and removes a log left by an earlier
			// run.
			LogUtil.logFile = new File( buildFolderPath, "build.log" );
			LogUtil.logFile.mkdirs();
			LogUtil.logFile.delete();
			
			LogUtil.info( "Build Folder:  " + buildFolderPath );
			LogUtil.info( "NL ID:  " + nlid );
			LogUtil.info( "Config File:  " + configFilePath );
			LogUtil.info( "Build ID: " + buildid );
			LogUtil.info( "Show Errors: " + showErrors );
		}
		catch ( Exception e ) {
			// Failures while setting up logging are only logged, so the build still goes on.
			LogUtil.error( e );
		}

	}
	
	//*********************************************************************************************
	//
	//	Methods
	//
	//*********************************************************************************************
	public void run()
		throws Exception
	{
		Element configRoot = ( XMLParser.parse( configFile, false, XMLParser.UTF8 ) ).getDocumentElement();
		Element buildElement = DOMUtil.getChild( configRoot, "build", "id", buildid );
		if ( buildElement == null )
			throw new Exception( "Unable to build, the build id \"" + buildid + "\" does " +
		        "not match an id element in the configuration file." );
		
		// Site generation runs first because its list of site files is handed to the stack
		// generator; without a site element the list stays null.
		List siteFiles = null;
		if ( DOMUtil.getChild( buildElement, "site" ) != null )
			siteFiles = ( new SiteGenerator( buildFolder.getPath(), nlid, configFile.getPath(), buildid, showErrors + "" ) ).run();
		
		if( DOMUtil.getChild( buildElement, "stack" ) != null )
			( new StackGenerator( buildFolder.getPath(), configFile.getPath(), buildid ) ).run( siteFiles );
	}
	
	public static File loadFile( File parentFolder, String filePath )
		throws FileNotFoundException
	{
		LogUtil.debug( "ENTER: ParentFile(" + parentFolder + ") FileName(" + filePath + ")" );
		// The file is resolved with new File(parent, path), so a null parent leaves the path to
		// stand on its own.
		File file = new File( parentFolder, filePath );
		if ( !file.exists() )
			throw new FileNotFoundException( MSG_FILE_DNE + "File(" + file.getPath() + ")" );
		LogUtil.debug( "EXIT: File(" + file.getPath() + ")" );
		return file;
	}
	
	public static Element loadElement( Element parent, String elementName )
		throws Exception
	{
		LogUtil.debug( "ENTER: Parent(" + parent.toString() + ") ElementName(" + elementName + ")" );
		Element element = DOMUtil.getChild( parent, elementName );
		if ( element == null )
			throw new Exception( MSG_MISSING_PROPERTY_ERROR +
			        "ParentElement(" + parent.getNodeName() + ") ElementName(" + elementName + ")" );
		LogUtil.debug( "EXIT: Element(" + element.getNodeName() + ")" );
		return element;
	}
	
	public static Element loadElement( Element parent, String elementName, String id )
		throws Exception
	{
		LogUtil.debug( "ENTER: Parent(" + parent.toString() + ") ElementName(" + elementName +
				") ID(" + id + ")" );
		Element element = DOMUtil.getChild( parent, elementName, "id", id );
		if ( element == null )
			throw new Exception( MSG_MISSING_PROPERTY_ERROR +
				"ParentElement(" + parent.getNodeName() + ") ElementName(" + elementName + ") " +
				"ID(" + id + ")" );
		LogUtil.debug( "EXIT: Element(" + element.getNodeName() + ")" );
		return element;
	}
	
	public static String loadAttribute( Element parent, String attributeName )
		throws Exception
	{
		LogUtil.debug( "ENTER: ParentElement(" + parent.toString() + ") AttributeName(" + attributeName + ")" );
		String attribute = parent.getAttribute( attributeName );
		// DOM returns an empty string for an absent attribute, so this single check rejects both
		// missing and blank values.
		if ( attribute.trim().equals( "" ) )
			throw new Exception( MSG_MISSING_PROPERTY_ERROR + ") ParentElement(" +
			        parent.getNodeName() + ") AttributeName(" + attributeName + ")" );
		LogUtil.debug( "EXIT: AttributeValue(" + attribute + ")" );
		return attribute;
	}
	
	public static String loadProperty( Properties properties, String key )
		throws Exception
	{
		LogUtil.debug( "ENTER: Properties(" + properties.toString() + ") Key(" + key + ")" );
		String value = properties.getProperty( key );
		// Unlike loadAttribute, this check does not trim, so a value made only of spaces is
		// accepted here.
		if ( ( value == null ) || ( value.equals( "" ) ) )
			throw new Exception( MSG_MISSING_PROPERTY_ERROR + key );
		LogUtil.debug( "EXIT: Value(" + value + ")" );
		return value;
	}
	
	public static long getFileSize( Element build, File buildFolder )
		throws Exception
	{
		long size = 0;
		// Each file child's name attribute is resolved against the build folder; a missing name or
		// file throws, and a build with no file children has size 0.
		List files = DOMUtil.getChildren( build, "file" );
		for ( int i = 0; i < files.size(); i++ )
			size += FileUtil.getSize( loadFile( buildFolder, loadAttribute( ( Element )files.get( i ), "name" ) ) );
		return size;
	}
	
	//*********************************************************************************************
	//
	//	Main
	//
	//*********************************************************************************************
	public static void main( String args[] )
	{
		// The five arguments are positional: build folder, NL id, configuration file, build id and
		// the show-errors flag.
		if ( args.length != 5 )
		{
			System.out.println( "Usage:  BuildUtil <build_folder> <nl_id> <configuration_file> <build_id> <show_errors>" );
			return;
		}
		
		try
		{
			LogUtil.info( "Build Started" );		
			( new BuildUtil( args[ 0 ], args[ 1 ], args[ 2 ], args[ 3 ], args[ 4 ] ) ).run();
			LogUtil.info( "Build Finished Successfully!" );
		}
		catch ( Exception e )
        {
	        // Failures are logged but not rethrown, so main returns normally even when the build
	        // fails.
	        LogUtil.error( "Build Failed!", e );
        }
	}
}
