package com.ibm.idf.dsl.is.action;

import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.util.LogUtil;
import com.ibm.wizard.platform.aix.AixExecCmd;
import com.ibm.wizard.platform.aix.AixPlatformTools;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.service.MutableOperationState;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * 
 * AIX Installp custom action
 *
 */
public class AixInstallpAction extends ProductAction
{

	private ISDatabase database = null;

	/**
	 * Flat list of triples: summary field 1, field 2 (the state) and field 4. Every reader steps
	 * through it by 3.
	 */
	private Vector installedFilesets=null;
	
	
	// Display name used for progress bar

	private String displayName=null;
	
	
	// Filesets passed to installp

	private final static String FILESETS = "all";
	private static final String COMMAND_INSTALLP = "/usr/sbin/installp ";
	private static final String INSTALL_FLAGS = " -aXgd ";
	private static final String UNINSTALL_FLAGS = " -u ";
	private static final String REJECT_FLAGS = " -r ";

	private static final String SUMMARY_FILE ="/var/adm/sw/installp.summary";

	/**
	 * Key under which the summary file is stored for the uninstaller; uninstall reads it back with
	 * the same key.
	 */
	private static final String SUMMARY = "summary";
	
	
	private static final String AIX_RESOURCES = "com.ibm.wizard.platform.aix.i18n.AixResources";

	private final static String INSTALLP_UNARCHIVING = "installpUnarchiving"; 
	private final static String INSTALLP_INSTALLING = "installpInstalling"; 

	
	
	/**
	 * Install an AIX installp package if available and if aix_installpPackage is 
	 * set to true
	 */
	public void install( ProductActionSupport actionSupport )
		throws ProductException
	{
		try {

			database = getServices().getISDatabase();
			
			//get property for display name
			displayName = LocalizedStringResolver.resolve( database.getVariableValue( Variables.WIZARD_MRI ), Variables.AIX_PROGRESS_BAR );
			
			
			
			// A null task throws on equalsIgnoreCase and ends in the catch below, so only the
			// error is logged.
			String task=database.getVariableValue(Variables.RT_TASK);


			if (task.equalsIgnoreCase(Variables.RT_TASK_INSTALL)){
				taskInstall(actionSupport);
			}else if (task.equalsIgnoreCase(Variables.RT_TASK_UPDATE) || task.equalsIgnoreCase(Variables.RT_TASK_ADDREMOVE) ){
				// Do nothing
			}
			else{
				LogUtil.warning(  "Installation task not recognized: " + task );
			}
	

		} catch (Exception e) {
			LogUtil.error( e);
		}

	}

	
	/**
	 * Install installp package (Implement taskInstall() method)
	 * 
	 * @param actionSupport
	 * @throws IOException
	 */
	private void taskInstall(ProductActionSupport actionSupport) throws IOException{
		
		// This check ignores case, so "aix" and "AIX" both pass.
		if(System.getProperty("os.name").toUpperCase().indexOf("AIX") < 0)
		{
			//Skip all other OS then AIX
			return;
		}

	LogUtil.info(  "install in AixInstallpAction" );

		boolean install = false;
		String aix_installpPackage = database.getVariableValue( Variables.AIX_INSTALLP );
		try {
			// Only "true" in any case gives true. Null or any other text gives false, which skips
			// the install.
			install = ( new Boolean( aix_installpPackage ) ).booleanValue();
		} catch(Exception e) {
			LogUtil.error(  "aix_installpPackage not correctly defined.", e );
		}

		
		if (install) {
			String installpRoot = database.getVariableValue( Variables.AIX_INSTALLP_LOCATION );
			LogUtil.info(  "installp packages location: " + installpRoot );
			File installpLocation = new File(resolveString(installpRoot));
		
			// Get the progress object from the action support
			MutableOperationState state = actionSupport.getOperationState();

			// Get the current status description so that we can put it back it when we're done
			String save_statusDescription = state.getProgress().getStatusDescription();
			//estimated number of progress timer ticks
			int estimatedTime = getEstimatedTimeToInstall();         
			state.setStatusDescription(LocalizedStringResolver.resolve(AIX_RESOURCES, INSTALLP_UNARCHIVING, new String [] {displayName}));
			// Starts from the current percentage and runs on its own thread until done() is
			// called.
			AixPackageProgressTimer timer = new AixPackageProgressTimer(state, estimatedTime, state.getProgress().getPercentComplete());
			new Thread(timer).start();

			state.setStatusDescription(LocalizedStringResolver.resolve(AIX_RESOURCES, INSTALLP_INSTALLING, new String [] {displayName}));
			String command = COMMAND_INSTALLP+INSTALL_FLAGS;
		
			command += " " + installpLocation.getPath()+" ";
			
			command += FILESETS;
					
			AixExecCmd installCmd = new AixExecCmd(command);
			LogUtil.info(  "installp script : "+command );

			// A nonzero return code is only logged. The timer is still stopped and the summary is
			// still registered.
			if(installCmd.getResult() != 0)
			{
				LogUtil.info(  "Failed to install.  Installp rc = " +installCmd.getResult()+"." );
			}
			timer.done();

			//put back the old status
			state.setStatusDescription(save_statusDescription);
			
		
			// The summary is registered even when installp failed, so uninstall always has a file
			// to read.
			actionSupport.putUninstallerResource(SUMMARY_FILE, SUMMARY);

		} else {
			LogUtil.info(  "aix installp unsupport" );
		}

	
	}
	
@Override
public void initialize(WizardServices services) {
		super.initialize(services);
	}

public void uninstall( ProductActionSupport actionSupport ) throws ProductException {
	
	if(System.getProperty("os.name").toUpperCase().indexOf("AIX") < 0)
	{
		//Skip all other OS then AIX
		return;
	}

	LogUtil.info(  "uninstall() in AixInstallpAction" );

	InputStream stream = null;
	try {
		// If the resource is missing, the IOException is logged, installedFilesets stays null and
		// no command runs.
		stream = getServices().getResource(SUMMARY).openStream();
		
		//Modify fileset list
		if(!determineInstalledFilesets(stream))
		{
			
			LogUtil.info(  "None installp package" );
		}
		stream.close();
		
	} catch (IOException e) {
		LogUtil.error( e);
	}
	
	int needToReject=0;
	int needToUninstall=0;
	
	StringBuffer rejectCommand = new StringBuffer();
	rejectCommand.append(COMMAND_INSTALLP);
	rejectCommand.append(REJECT_FLAGS);
	StringBuffer uninstallCommand = new StringBuffer();
	uninstallCommand.append(COMMAND_INSTALLP);
	uninstallCommand.append(UNINSTALL_FLAGS);
 	if (installedFilesets!=null)
   	{
		if (installedFilesets.size()>0)
    	{
		 	// i+2 < size skips a trailing partial triple.
		 	for (int i=0; (i+2)<installedFilesets.size(); i=i+3)
		 	{
		 		// Filesets with state 3 are rejected, all others are uninstalled.
		 		if ("3".equals(installedFilesets.elementAt(i+1))){
		 			// For a triple (A, "3", B), this appends "A B " to the reject command.
		 			rejectCommand.append(installedFilesets.elementAt(i));
		 			rejectCommand.append(" ");
		 			rejectCommand.append(installedFilesets.elementAt(i+2));
		 			rejectCommand.append(" ");
		 			needToReject=1;
		 		}else{
		 			uninstallCommand.append(installedFilesets.elementAt(i));
		 			uninstallCommand.append(" ");
		 			uninstallCommand.append(installedFilesets.elementAt(i+2));
		 			uninstallCommand.append(" ");
		 			needToUninstall=1;
		 		}
		 	}

		 	LogUtil.info(  "uninstallp script : "+rejectCommand + "  " +uninstallCommand);

		 	// Each command runs only if at least one fileset was added to it. Reject runs before
		 	// uninstall.
		 	if (needToReject!=0){
		 		new AixExecCmd(rejectCommand.toString());
		 	}
		 	if (needToUninstall!=0){
		 		new AixExecCmd(uninstallCommand.toString());
		 	}
	 	}
   	}
}

	/**
	 * 
	 * Method will read the installp summary to determine what filesets where installed.
	 * Cache the data in the vector as triples of columns 1, 2 and 4.
	 * 
	 * As a basic error check sanity check, a check is made to make sure the
	 * correct number of columns are present.
	 * 
	 * @return - true if everything was read correctly, false if no filesets were read or
	 * there was a problem.
	 */
	private boolean determineInstalledFilesets(InputStream stream) {
		Vector fields=null;

		int result;
		int opcode;
		boolean taskOK=true;
		
		// If the cache is already filled, it is reused and the stream is not read.
		if (installedFilesets==null || installedFilesets.size()==0){

			if (installedFilesets==null)
			{
				installedFilesets=new Vector();
			}

			BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
		
			// read the first line and try to validate summary file.
			String cmdValue=null;
			try {
				cmdValue = reader.readLine();
			} catch (Exception e) {
				LogUtil.error( " cannot readLine of summary file ", e );
				return false;
			}

			while( ( cmdValue != null) ) {
				// Fields are split on ':'. At least 5 are needed because index 4 is cached. A
				// short line stops the read and returns false, but entries cached before it are
				// kept.
				fields = AixPlatformTools.convertStringToVector( cmdValue, ":", true );
				// check to make sure the line we read has valid format.
				if (fields.size()<5){
					LogUtil.info(  " bad format in installp.summary: " + cmdValue + " size of: "+fields.size() );
					return false;
				}
				// Return code 0 means success, 402 means the fileset already exists.

				result = Integer.valueOf( (String)fields.elementAt(0) ).intValue();
				opcode = Integer.valueOf( (String)fields.elementAt(2) ).intValue();


				// A line is cached only for result 0 with state 3, 5 or 7, or for result 402.
				if (0 == result ){
					// only states 3, 5 and 7 are cached
					if (( 3 == opcode) || (5 == opcode) || (7 == opcode) ){
						addFilesetToCache(fields);
					}else{
						LogUtil.info(  "line had incorrect state value: " + cmdValue );
					}
				}else if ("402".equals(fields.elementAt(0))){
					// A specified fileset or update already exists. Already installed,
					addFilesetToCache(fields);
					LogUtil.info(  fields.elementAt(1) + "is already installed \n" );

				}
				else{
					// Other result codes mark the read as failed, but the remaining lines are
					// still read.
					taskOK=false;	
					LogUtil.info(  "result of install was non-zero for " + fields.elementAt(1) + "filesets: " + cmdValue );
				}
				// read the next line.
				try {
					cmdValue = reader.readLine();
				} catch (Exception e) {
					LogUtil.error(  "cannot readLine of summary file ", e );
					return false;
				}
			} // while read lines of summary file
			try {
				stream.close();
			} catch (Exception e) {
				LogUtil.error(  "cannot close summary file ", e );
				return false;
			}
		}
		
		// An empty cache returns false even when every line parsed.
		if (installedFilesets.size()==0)
			return false;
		else
			return taskOK;
	}


	private void addFilesetToCache(
			Vector fields) {
		boolean dup=false;
		// Duplicates are matched on fields 1 and 4 only; the state field is ignored.
		for (int i=0; (i+2)<installedFilesets.size(); i=i+3)
		{
			if ( (installedFilesets.elementAt(i).equals( fields.elementAt(1))) && 
					(installedFilesets.elementAt(i+2).equals( fields.elementAt(4))) ){
				LogUtil.info(  "line was already added: " + fields );
				dup = true;
			}
		}
		if (!dup)
		{ //not a duplicate,add to vector
			installedFilesets.addElement(fields.elementAt(1));
			// The state is stored in the middle slot, which uninstall compares with "3".
			installedFilesets.addElement(fields.elementAt(2));
			installedFilesets.addElement(fields.elementAt(4));
			LogUtil.info(  "line looks good: " + fields );
		}
	}


	public int getEstimatedTimeToInstall() {
		    // 160 ticks of 250 ms each, about 40 seconds.
		    return 160;
	}

	///////////////////////////////////////////////////////
	// Timer class 
	//
///////////////////////////////////////////////////////
	class AixPackageProgressTimer implements Runnable
	{
		private MutableOperationState state;
		private volatile boolean stop;
		private int totalTime;
		private long SLEEPTIME = 250;
		private int current;
		private int counter = 0;
        
		public AixPackageProgressTimer(MutableOperationState s, int estimatedTime, int current) 
		{
			this.state = s;
			this.stop = false;
			this.totalTime = estimatedTime;
	        
			// A non-positive estimate falls back to 8 ticks.
			if(totalTime <= 0)
				totalTime = 8;
	        
			this.current = current;
	            
			state.setPercentComplete(current);
		}
        
		public void run()
		{
			while( !stop )
			{
				try
				{
					Thread.sleep( SLEEPTIME );
				}
				catch(InterruptedException ignore)
				{
					//Do nothing
				}
	    		            	
				//Update
				if(counter++ < totalTime)
				{
					//Compute progress remaining
					int remaining = 98 - current;
					// Integer arithmetic. With current 20, totalTime 160 and counter 80: 80 * 78 /
					// 160 = 39, so inc = 59.
					int inc = Math.round(counter*remaining/totalTime);
					inc += current;
	                
					// At counter == totalTime, inc reaches 98 and is skipped, so progress never
					// reaches 98. After that the loop only sleeps until done().
					if( inc < 98 )	
						state.setPercentComplete( inc );
				}
			}
		}
        
		public void done()
		{           
			stop = true;
		}
	}
}
