/*
 * Runs the feature install against a remote AS400 system over the shared static as400 connection,
 * in place of a local Eclipse home. install stops the server and builds a LocalSiteAS400 on the
 * IFS install path. It then sorts the media, installs the selected features, restarts the server
 * and records success unless the operation was canceled. The static as400, system, userid and
 * password fields must be filled before install runs. installFeature reuses the last three to sign
 * on again after a dropped socket.
 */
package com.ibm.idf.dsl.is.action;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.idf.dsl.Feature;
import com.ibm.idf.dsl.FeatureState;
import com.ibm.idf.dsl.LocalSiteAS400;
import com.ibm.idf.dsl.MediaFeature;
import com.ibm.idf.dsl.MediaSite;
import com.ibm.idf.dsl.is.Variables;
import com.ibm.idf.dsl.is.util.FrameworkUtilAS400;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductException;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.UserInputRequest;
import com.installshield.wizard.service.MutableOperationState;

import java.net.SocketException;

/**
 * Only the install task is handled here. Update, add/remove and uninstall are not routed through
 * this class's install.
 */
public class FeatureActionAS400 extends FeatureAction
{
	public static final String     BEANID = "featureActionAS400";
	/**
	 * The live connection, replaced in installFeature when the user retries after a socket
	 * failure.
	 */
	public static AS400            as400  = null;
	public static String           system = null;
	public static String           userid = null;
	public static String           password = null;

	public void install(ProductActionSupport support) throws ProductException
	{
		try
		{
			LogUtil.info("--- FEATURE CONFIGURATION ---");
			Log.info("--- FEATURE CONFIGURATION ---");
			ISDatabase db = getServices().getISDatabase();
			mri = db.getVariableValue(Variables.WIZARD_MRI);

			MutableOperationState oState = support.getOperationState();
			// The server is stopped before features are copied and is started again once the task
			// ends.
			FrameworkUtilAS400.stopServer(as400);

			String location = resolveString(Variables.STATIC_INSTALL_LOCATION_AS400);
			IFSJavaFile eclipseHome = new IFSJavaFile(as400, location);
			localSite = new LocalSiteAS400(eclipseHome, as400);
			
			sortMedia(); // place in order of medianumber
			taskInstall(oState); //currently only allowing install

			FrameworkUtilAS400.startServer(as400);
			// A cancel set by taskInstall still restarts the server, but leaves RT_STATUS unset,
			// so the run is not recorded as a success.
			if (oState.isCanceled())
				return;

			// CRITICAL: Set runtime status which indicates success status to uninstall the product.
			db.setVariableValue(Variables.RT_STATUS, "ok");
			LogUtil.info("Set runtime status equal to ok.");
		}
		catch (Exception ex)
		{
			LogUtil.warning(ex.getClass() + " = " + ex.getCause());
			LogUtil.error("Error configuring features", ex);
			Log.error("Error configuring features", ex);
			throw new ProductException(601, "Error configuring features", ex);
		}
	}

	protected void installFeature(Feature f, boolean enableConfigScripts) throws Exception
	{
		boolean retry = false;
		do
		{
			try
			{
				// A retry follows a dropped socket, so a new connection is signed on and localSite
				// is rebuilt on it before the feature is installed again.
				if (retry == true)
				{
					LogUtil.info("Reconnecting to the system: " + system);
					Log.info("Reconnecting to system.");
					as400 = new AS400();
					as400.setSystemName(system);
					as400.setUserId(userid);
					as400.setPassword(password);
					as400.validateSignon();

					String location = resolveString(Variables.STATIC_INSTALL_LOCATION_AS400);
					IFSJavaFile eclipseHome = new IFSJavaFile(as400, location);
					localSite = new LocalSiteAS400(eclipseHome, as400);
				}
				localSite.installFeature(f, enableConfigScripts);
				retry = false;
			}
			catch (SocketException ex)
			{
				// the socket has been disconnected. Ask the user if they want to retry or cancel out.
				LogUtil.error("The connection has been lost. Prompting user to try again.", ex);
				Log.error("The connection has been lost.", ex);

				String title = LocalizedStringResolver.resolve(mri, Variables.PRODUCT_NAME_VERSION);
				String message = LocalizedStringResolver.resolve(mri, "ERROR.CONNECTION_LOST");
				String yes = LocalizedStringResolver.resolve(mri, "YES");
				String no = LocalizedStringResolver.resolve(mri, "NO");
				String[] options = { yes, no };
				UserInputRequest uiRequest = new UserInputRequest(title, message, 2, options, no);

				String result = (String) getServices().userInputRequested(uiRequest).getResponse();
				// Choosing no rethrows the socket error, and install wraps it as ProductException
				// 601.
				if (result == no)
				{ // user wants to cancel
					LogUtil.info("User does not want to try again. Throwing exception.");
					throw ex; // cancel the deployment process
				}
				retry = true;
				LogUtil.info("User wants to try connecting again.");
			}
		}
		while (retry);
	}

	// //////////////////////
	// TASK-SPECIFICS //
	// //////////////////////
	protected void taskInstall(MutableOperationState oState) throws Exception
	{
		String statusKey = "STATUS_COPYING";
		for (int i = 0; i < featureStates.size(); i++)
		{
			FeatureState state = (FeatureState) featureStates.get(i);
			LogUtil.info(state.toString());

			Feature feature = state.getFeature();
			this.updateProgress(oState, statusKey, feature.getLabel());

			if (state.isSelected())
			{
				if (feature instanceof MediaFeature)
				{
					if (!this.validateMedia((MediaSite) remoteSite, (MediaFeature) feature))
					{
						LogUtil.warning("User canceled operation, exiting wizard.");
						Log.warning("User canceled operation, exiting wizard.");
						oState.setCanceled(true);
						return;
					}
				}
				installFeature(feature, true);
			}
		}
	}
}
