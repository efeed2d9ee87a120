/*
 * Starts and stops the Eclipse-based server on an IBM i (AS400) system by running a CL command
 * over the given connection. An older QSH script command is chosen when the system is below
 * V5R4M0. The command's result decides success, the system messages it returns are written to the
 * log, and any failure is logged and rethrown.
 */
package com.ibm.idf.dsl.is.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;

public class FrameworkUtilAS400
{
	//*********************************************************************************************
	//
	//	Fields
	//
	//*********************************************************************************************
	public static final String COMMAND_START = "CALL PGM(QSYS/QUATCPSVR) PARM(*START)";
	/**
	 * The *_OLD commands call the Eclipse start and stop scripts through QSH and are used only for
	 * systems older than V5R4M0.
	 */
	public static final String COMMAND_START_OLD = "QSH CMD('/qibm/proddata/os400/eclipse/EclipseStart')";
	public static final String COMMAND_STOP = "CALL PGM(QSYS/QUATCPSVR) PARM(*END)";
	public static final String COMMAND_STOP_OLD = "QSH CMD('/qibm/proddata/os400/eclipse/EclipseStop')";
	
	//*********************************************************************************************
	//
	//	Methods
	//
	//*********************************************************************************************
	public static void startServer( AS400 as400 ) throws Exception {
		
		CommandCall commandCall = new CommandCall( as400 );
		try
		{
			String command = COMMAND_START;
			// A V5R3M0 system gets the QSH script, while V5R4M0 and later call QUATCPSVR.
			if(isAS400VRMLess( as400, 5, 4, 0))  command = COMMAND_START_OLD; //old backward compatible
			LogUtil.info( "CommandCall: " + command );
			// run returns false when the command fails; that becomes an exception, which the catch
			// below logs and rethrows.
			if ( !commandCall.run( command ) )				
				throw new Exception( "Command Call Failed: " + command );
			
			AS400Message[] messages = commandCall.getMessageList();
			for ( int i = 0; i < messages.length; i++ )
				LogUtil.info( messages[ i ].getText() );
			Thread.sleep( 2000 );
			Log.info( "Started the Eclipse server on the AS400" );
			LogUtil.info( "Started the Eclipse server on the AS400" );
		}
		catch ( Exception e )
		{
			LogUtil.error( "Unable to start the Eclipse server on the AS400.", e );
			throw e;
		}
	}
	
	public static void stopServer( AS400 as400 )
		throws Exception
	{
		CommandCall commandCall = new CommandCall( as400 );
		try
		{
			String command = COMMAND_STOP;
			if(isAS400VRMLess( as400, 5, 4, 0))  command = COMMAND_STOP_OLD; //old backward compatible
			LogUtil.info( "CommandCall: " + command );
			if ( !commandCall.run( command ) )
				throw new Exception( "Command Call Failed: " + command );
			AS400Message[] messages = commandCall.getMessageList();
			for ( int i = 0; i < messages.length; i++ )
				LogUtil.info( messages[ i ].getText() );
			Thread.sleep( 2000 );
			String msg = "Stopped the Eclipse server on the AS400";
			Log.info( msg );
			LogUtil.info( msg );
		}
		catch ( Exception e )
		{
			LogUtil.error( "Unable to stop the Eclipse server on the AS400.", e );
			throw e;
		}
	}
	
	public static boolean isAS400VRMLess( AS400 as400, int version, int release, int modifier )	
		throws Exception
	{
		// Uses the same strict comparison as AS400Util.isAS400VRMLess: version, then release, then
		// modification, with equal levels giving false.
		if ( as400.getVersion() < version ) return true;
		if ( as400.getVersion() > version ) return false;
		if ( as400.getRelease() < release ) return true;
		if ( as400.getRelease() > release ) return false;
		if ( as400.getModification() < modifier ) return true;
		return false;
	}
}
