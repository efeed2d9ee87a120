package com.ibm.idf.dsl;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.IFSFileInputStream;
import com.ibm.as400.access.IFSFileOutputStream;
import com.ibm.as400.access.IFSJavaFile;
import com.ibm.idf.util.FileUtil;
import com.ibm.idf.util.Log;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.XMLParser;
import com.ibm.idf.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

public class LocalSiteAS400 extends LocalSite 
{
	private AS400 as400 = null;
	
	public LocalSiteAS400(IFSJavaFile local, AS400 as400)
	{
		super(local);
		this.as400 = as400;
	}

	/**
	 * Loads a list of available features.
	 * 
	 * @return a list of features or an empty list.
	 */
	public List getFeatures() throws Exception
	{
		List features = new ArrayList();
		try
		{
			File dir = new IFSJavaFile(as400, (IFSJavaFile)getLocation(), FEATURES);
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) 
			{
				if (files[i].isDirectory())
				{
					File feature = new IFSJavaFile((IFSJavaFile)files[i], "feature.xml");
					if (feature.exists())
					{
						features.add(loadFeature(feature));						
					}
				}
			}
			LogUtil.info("Total features: " + features.size());
		} 
		catch (Exception e)
		{
			LogUtil.error("Error loading features", e);
			throw e;
		}
		return features;
	}

	/**
	 * Installs a feature into the installation directory.
	 * 
	 * @param feature the feature to install.
	 * @param overwrite if the feature already exists and overwrite is false do not overwrite, if overwrite is true overwrite.
	 * @throws Exception if an error occurs.
	 */
	public void installFeature(Feature feature, boolean overwrite) throws Exception 
	{
		try
		{
			String key = checkName(feature.key());
			IFSJavaFile featuresDir = new IFSJavaFile((IFSJavaFile)getLocation(), FEATURES);
			File file = new IFSJavaFile(featuresDir, key);
			boolean exists = file.exists();
			LogUtil.info("Feature ID(" + key + ") Exists(" + exists + ") Overwrite(" + overwrite + ")");
			if (!exists || overwrite)
			{
				file.mkdirs();
				installZip(Site.createURL(feature.getUpdateSite().toString() + "/" + "features" + "/" + key + ".jar"), file, key + ".jar");
				Plugin[] plugins = feature.getPlugins();
				for (int i = 0; i < plugins.length; i++) 
				{
					Plugin plugin = plugins[i];
					installPlugin(feature.getUpdateSite(), plugin, overwrite);
				}
				LogUtil.info("Installed " + feature.toString());
				Log.info("Installed " + feature.toString());
			}
		}
		catch (Exception e)
		{
			LogUtil.error("Error installing " + feature.toString(), e);
			Log.info("Error installing " + feature.toString());
			throw e;
		}
	}

	private void installPlugin(URL updateSite, Plugin plugin, boolean overwrite) throws Exception 
	{
		try
		{
			String key = checkName(plugin.key());
			IFSJavaFile pluginsDir = new IFSJavaFile((IFSJavaFile)getLocation(), PLUGINS);
			File file = new IFSJavaFile(pluginsDir, key);
			boolean exists = file.exists();
			LogUtil.info("Plugin ID(" + key + ") Exists(" + exists + ") Overwrite(" + overwrite + ")");
			if (!exists || overwrite)
			{
				file.mkdirs();
				installZip(Site.createURL(updateSite.toString() + "/" + "plugins" + "/" + key + ".jar"), file, key + ".jar");
				LogUtil.info("Installed " + plugin.toString());
			} 
		}
		catch (Exception e)
		{
			LogUtil.error("Error installing " + plugin.toString(), e);
			throw e;
		}
	}

	/**
	 * Updates a feature.
	 * 
	 * @param feature the feature to install.
	 * @throws Exception if an error occurs.
	 */
	public void updateFeature(Feature feature) throws Exception
	{
		LogUtil.warning("Method not implemented, simply installing the new feature");
		installFeature(feature, false);
	}

	/**
	 * Uninstall a feature from the installation directory.
	 * 
	 * @param feature the feature to uninstall.
	 * @throws Exception if an error occurs.
	 */
	public void uninstallFeature(Feature feature) throws Exception
	{
		try
		{
			IFSJavaFile featuresDir = new IFSJavaFile(as400, (IFSJavaFile)getLocation(), FEATURES);
			File file = new IFSJavaFile(featuresDir, checkName(feature.key()));
			if (!file.exists())
			{
				LogUtil.warning("Feature does not exist:  " + feature.toString());
			} 

			Hashtable hashtable = loadPluginDependencies();
			Plugin[] plugins = feature.getPlugins();
			for (int i = 0; i < plugins.length; i++)
			{
				Plugin plugin = plugins[i];
				Integer count = (Integer)hashtable.get(plugin.key());
				if (count == null || count.intValue() != 1)
				{
					LogUtil.info("Required " + plugin.toString());
				}
				else
				{
					uninstallPlugin(plugin);
				}
			}

			if (!deleteDir((IFSJavaFile)file))
			{
				throw new IOException("Unable to delete directory: " + file.getPath());
			}
			LogUtil.info("Uninstalled " + feature.toString());
			Log.info("Uninstalled " + feature.toString());
		}
		catch (Exception e)
		{
			LogUtil.error("Error uninstalling " + feature.toString(), e);
			Log.error("Error uninstalling " + feature.toString(), e);
			throw e;
		}
	}

	private void uninstallPlugin(Plugin plugin) throws Exception
	{
		try
		{
			String dirName = checkName(plugin.getId() + "_" + plugin.getVersion());
			IFSJavaFile pluginsDir = new IFSJavaFile((IFSJavaFile)getLocation(), PLUGINS);
			File file = new IFSJavaFile(pluginsDir, dirName);
			if (!file.exists())
			{
				LogUtil.warning("Plugin does not exist: " + plugin.toString());
			}
			else
			{
				if (!deleteDir((IFSJavaFile)file))
				{
					throw new IOException("Unable to delete directory: " + file.getPath());
				}
				LogUtil.info("Uninstalled " + plugin.toString());
			}
		}
		catch (Exception e)
		{
			LogUtil.error("Error uninstalling " + plugin.toString(), e);
			throw e;
		}
	}
	/**
	 * Checks that a name denotes a single entry directly inside its directory.
	 * 
	 * @param name the name to check.
	 * @return the name.
	 * @throws IOException if the name is not a single path segment.
	 */
	private static String checkName(String name) throws IOException
	{
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.equals(".") || name.equals(".."))
		{
			throw new IOException("Invalid name: " + name);
		}
		return name;
	}

	private void installZip(URL url, File install, String fileName) throws Exception 
	{
		InputStream in = null;
		OutputStream out = null;
		ZipFile zip = null;
		try
		{
			File tempDir = new File(System.getProperty("java.io.tmpdir"), "infocenter");
			File tempZip = new File(tempDir, fileName);
			if (tempZip.exists())
			{
				FileUtil.deleteDir(tempZip);
			}
			tempZip.mkdirs();
			File zipFile = new File(tempZip, fileName);
			out = new FileOutputStream(zipFile);
			in = url.openStream();
			FileUtil.copyFile(in, out);

			in.close();
			out.close();
			in = null;
			out = null;

			zip = new ZipFile(zipFile);
			ZipUtil.extractAll(zip, tempZip, true);

			zip.close();
			zip = null;
			zipFile.delete();

			copy(tempZip, (IFSJavaFile)install);
			FileUtil.deleteDir(tempZip);
		}
		finally
		{
			if (zip != null)
			{
				zip.close();
			}
			
			if (in != null)
			{
				in.close();
			}

			if (out != null)
			{
				out.close();
			}
		}
	}
	
	/**
	 * Copy a source file / directory to a target ifs / directory.
	 * @param source the source file.
	 * @param target the target ifs file.
	 * @throws Exception - if an error occurs.
	 */
	public static void copy(File source, IFSJavaFile target) throws Exception 
	{
		InputStream in = null;
		IFSFileOutputStream out = null;
		try
		{
			if (!source.isDirectory())
			{
				in = new FileInputStream(source);
				out = new IFSFileOutputStream(target);
				FileUtil.copyFile(in, out);
			}
			else
			{
				target.mkdirs();
				File[] files = source.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					IFSJavaFile targetFile = new IFSJavaFile(target, file.getName());
					copy(file, targetFile);
				}
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
		}
	}

	/**
	 * Deletes all files and subdirectories under a directory.  Also deletes
	 * the directory itself.
	 * 
	 * @param dir <code>IFSJavaFile</code> to delete.
	 * @return <code>true</code> if the directory was deleted, otherwise <code>false</code>.
	 */
	public static boolean deleteDir(IFSJavaFile dir)
	{
		if (!dir.exists())
		{
			LogUtil.warning("Directory does not exist: " + dir.getPath());
			return true;
		}
 
		if (dir.isDirectory())
		{
			// Recursively delete all files and directories under the directory.
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				IFSJavaFile ifsfile = new IFSJavaFile(dir, children[i]);
				if (ifsfile.isFile())
				{
					if (!ifsfile.delete())
					{
						LogUtil.warning("Unable to Delete File: " + ifsfile.getPath());
						return false;
					}
				}
				else
				{
					if (!deleteDir(ifsfile))
					{
						LogUtil.warning("Unable to Delete File: " + ifsfile.getPath());
						return false;
					}
				}
			}
			boolean deleted = dir.delete();
			if (!deleted)
			{
				LogUtil.warning("Unable to Delete Directory: " + dir.getPath());
			}
			return deleted;
		} 
		return false;
	}
	
	/**
	 * Loads a feature from an IFS file.
	 * 
	 * @param file the ifs file to load.
	 * @return the loaded Feature.
	 * @throws Exception if an error occurs.
	 */
	private Feature loadFeature(File file) throws Exception 
	{
		Feature feature = new Feature();

		InputStream in = null;
		Document document = null;
		try
		{
			in = new IFSFileInputStream((IFSJavaFile)file);
			document = XMLParser.parse(in, false, XMLParser.UTF8);
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}
		loadFeature(feature, document.getDocumentElement());
		return feature;
	}
}
