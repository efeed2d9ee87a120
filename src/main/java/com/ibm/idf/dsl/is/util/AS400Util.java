/*
 * Helpers for installs that target an IBM i (AS400) system. They read the install-time flag that
 * says whether the target is an AS400, compare the connected system's version, release and
 * modification level against a minimum, check a user's special authorities, and close the
 * connection's services. Every method is static and works only on the connection or InstallShield
 * context the caller passes in.
 */
package com.ibm.idf.dsl.is.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.User;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.util.LogUtil;
import com.installshield.event.ISContext;

/** The utility class contains AS400 specific methods used by the installation helpers. */
public class AS400Util
{
	//*********************************************************************************************
	//
	//	Fields
	//
	//*********************************************************************************************
	public static final String STAR_NONE = "*NONE";
	
	//*********************************************************************************************
	//
	//	Methods
	//
	//*********************************************************************************************
	/** Disconnect from the AS400. */
	public static void disconnect( AS400 as400 ) {
		// A null connection is ignored, so callers can disconnect in cleanup code without checking
		// first.
		if ( as400 == null )
			return;
		
		as400.disconnectAllServices();
		LogUtil.info( "AS400 disconnect" );
	}
	
	public static boolean isInstallToAS400( ISContext context ) throws Exception {
		// Only the text "true", in any letter case, selects an AS400 install; a null or any other
		// value gives false.
		String as400Value = context.getServices().getISDatabase().getVariableValue( Variables.RT_AS400 );
		if ( ( as400Value != null ) && ( as400Value.equalsIgnoreCase( "true" ) ) )
			return true;
		
		return false;
	}
	
	public static boolean isAS400VRMLess( AS400 as400, int version, int release, int modifier )	
		throws Exception
	{
		// Levels are compared field by field, most significant first, and the test is strictly
		// less: against 5,4,0 a V5R3M0 system gives true at the release step, while V5R4M0 passes
		// every check and gives false.
		if ( as400.getVersion() < version ) return true;
		if ( as400.getVersion() > version ) return false;
		if ( as400.getRelease() < release ) return true;
		if ( as400.getRelease() > release ) return false;
		if ( as400.getModification() < modifier ) return true;
		return false;
	}
	
	public static boolean checkForAuthority(AS400 as400, String authorityName) throws Exception {
		
		User user = null;
		User groupUser = null;
		
		try {
		
			if (user == null){
				user = new User();
				user.setSystem(as400);
				user.setName(as400.getUserId());
				user.loadUserInformation();
				// The user's group profile is loaded too unless it is *NONE, so an authority
				// granted through the group also counts.
				String groupProfileName = user.getGroupProfileName();
				if (groupProfileName != null && !groupProfileName.equals(STAR_NONE)){
					groupUser = new User();
					groupUser.setSystem(as400);
					groupUser.setName(groupProfileName);
					groupUser.loadUserInformation();
				}
			} else {
				user.loadUserInformation();
				if (groupUser != null){
					groupUser.loadUserInformation();
				}
			}				
			
			// Matching is exact and case-sensitive, and the user's own special authorities are
			// checked before the group's.
			String[] auths = user.getSpecialAuthority();
			int size = auths.length;
			for(int i=0; i < size; i++){
				if(auths[i].equals(authorityName)){
					return true;
				}
			}
			
			if (groupUser != null){
				
				auths = groupUser.getSpecialAuthority();
				size = auths.length;
				for(int i=0; i < size; i++){
					if(auths[i].equals(authorityName)){
						return true;
					}
				}
				
				
			}
			
			return false;			
		} catch ( Exception e ) {
			// Failures from loading either profile are logged and then rethrown to the caller.
			LogUtil.error(e);
			throw e;
		}
	}
	
}
