package com.ibm.idf.dsl;

import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.LogUtil;

import java.net.URL;
import java.util.List;

import org.w3c.dom.Element;

public abstract class Site
{
	/** The site element. */
	public static final String SITE = "site";
	/** The features directory name. */
	public static final String FEATURES = "features";
	/** The plugins directory name. */
	public static final String PLUGINS = "plugins";
	/** The feature element. */
	public static final String FEATURE = "feature";
	/** The plugin element. */
	public static final String PLUGIN = "plugin";
	/** The language attribute. */
	public static final String LANGUAGE = "language";
	/** The label attribute. */
	public static final String LABEL = "label";	
	/** The id attribute. */
	public static final String ID = "id";
	/** The version attribute. */
	public static final String VERSION = "version";
	/** The url attribute. */
	public static final String URL = "url";
	/** The install size attribute. */
	public static final String INSTALL_SIZE = "install-size";
	/** The download size attribute. */
	public static final String DOWNLOAD_SIZE = "download-size";
	/** The primary attribute. */
	public static final String PRIMARY = "primary";
	/** The true value. */
	public static final String TRUE = "true";
	/** The update element. */
	public static final String UPDATE = "update";
	
	/** The regular expression for a period. */
	public static final String RE_PERIOD = "[.]";
	
	/** The data directory name. */
	public static final String DATA = "data";
	
	/**
	 * Loads a list of available features.
	 * 
	 * @return a list of Features or an empty list.
	 */
	public abstract List getFeatures() throws Exception;

	/**
	 * Loads a feature's data from a feature element.
	 * 
	 * @param feature the Feature to load data into.
	 * @param element the feature element.
	 * @throws Exception if an error occurs.
	 */
	protected void loadFeature(Feature feature, Element element) throws Exception 
	{
		String label = element.getAttribute(LABEL);
		String id = element.getAttribute(ID);
		String version = element.getAttribute(VERSION);
		String language = element.getAttribute(LANGUAGE);

		feature.setLabel(label);
		feature.setId(id);
		feature.setVersion(version);
		feature.setLanguage(language);
		
		String primary = element.getAttribute(PRIMARY);
		if (primary.equalsIgnoreCase(TRUE))
		{
			feature.setPrimary(true);
		}
		List list = DOMUtil.getChildren(element, PLUGIN, ID);
		Plugin[] plugins = new Plugin[list.size()];
		for (int i = 0; i < plugins.length; i++)
		{
			Element plugElement = (Element)list.get(i);
			Plugin plugin = new Plugin();
			plugins[i] = plugin;
			String pluginId = plugElement.getAttribute(ID);
			plugin.setId(pluginId);
			String pluginVersion = plugElement.getAttribute(VERSION);
			plugin.setVersion(pluginVersion);
			String downSizeStr = plugElement.getAttribute(DOWNLOAD_SIZE);
			Long downSize = new Long(downSizeStr.equals("") ? "0" : downSizeStr);
			plugin.setDownloadSize(downSize.longValue());
			String instSizeStr = plugElement.getAttribute(INSTALL_SIZE);
			Long instSize = new Long(instSizeStr.equals("") ? "0" : instSizeStr);
			plugin.setInstallSize(instSize.longValue());
		}
		feature.setPlugins(plugins);

		Element updateElement = (Element)DOMUtil.getChild(element, URL);
		if (updateElement != null)
		{
			Element urlElement = (Element)DOMUtil.getChild(updateElement, UPDATE);
			String urlValue = urlElement == null ? "" : urlElement.getAttribute(URL);
			if (!urlValue.equals(""))
			{
				feature.setUpdateSite(Site.createURL(urlValue));
			}
		}

	}

	/**
	 * Checks if an installed version is larger than a version supported by a site.
	 * 
	 * @param installed the installed version.
	 * @param available the available version.
	 * @return <code>true</code> if the installed version is larger, otherwise <code>false</code>.
	 */
	public static boolean isLarger(String installed, String available)
	{
		String[] instValues = installed.split(RE_PERIOD);
		String[] availValues = available.split(RE_PERIOD);
		
		for (int i = 0; i < instValues.length && i < availValues.length; i++)
		{
			int compared = compareSegment(instValues[i], availValues[i]);
			if (compared > 0)
			{
				return true;
			}
			else if (compared < 0)
			{
				return false;
			}
		}
		if (instValues.length > availValues.length)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares one segment of two versions: numeric segments as numbers, a qualifier such as
	 * "v20060601" as text.
	 */
	static int compareSegment(String segment, String other)
	{
		return segment.matches("\\d+") && other.matches("\\d+")
				? new Long(segment).compareTo(new Long(other)) : segment.compareTo(other);
	}

	/**
	 * Creates a URL from a string.
	 * 
	 * @param urlString the string form of the url.
	 * @return the URL
	 * @throws Exception if an error occurs.
	 */
	public static URL createURL(String urlString) throws Exception 
	{
		// Remove "./" segments (not the "../" ones) and normalize the file protocol prefix
		String fixedString = urlString.replaceAll("(?<![.])[.][/]", "").replaceAll("file:/*", "file:///");
		LogUtil.info("URL: " + fixedString);
		return new URL(fixedString);
	}
}
