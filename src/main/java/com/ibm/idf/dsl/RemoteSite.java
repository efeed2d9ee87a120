package com.ibm.idf.dsl;

import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.XMLParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteSite extends Site
{
	/** The site file name. */
	public static final String SITE_FILE = "site.xml";

	/** The Jar URL protocol. */
	public static final String URL_PROTOCOL_JAR = "jar:";

	/** The url of the site. */
	private URL url = null;

	/**
	 * Default constructor.
	 * 
	 * @param url the url of the site.
	 */
	public RemoteSite(URL url)
	{
		this.url = url;
	}

	/**
	 * Gets the url of the site.
	 * 
	 * @return the url of the site.
	 */
	public URL getUrl()
	{
		return url;
	}

	/**
	 * Loads a list of available features.
	 * 
	 * @return a list of features or an empty list.
	 * @throws Exception if an error occurs.
	 */
	public List getFeatures() throws Exception
	{
		List features = new ArrayList();
		try
		{
			Document document = XMLParser.parse(Site.createURL(getUrl().toString() + "/" + SITE_FILE), false, XMLParser.UTF8);
			List list = DOMUtil.getChildren(document.getDocumentElement(), FEATURE, URL);
	
			for (int i = 0; i < list.size(); i++)
			{
				Element element = (Element)list.get(i);
				String jarFile = (element.getAttribute(URL));
				URL featureFile = Site.createURL(URL_PROTOCOL_JAR + getUrl().toString() + "/" + jarFile + "!/" + "feature.xml");

				Feature feature = new Feature();
				loadFeature(feature, XMLParser.parse(featureFile, false, XMLParser.UTF8).getDocumentElement());
				feature.setUpdateSite(getUrl());
					
				String primary = element.getAttribute(PRIMARY);
				if (primary != null && primary.equalsIgnoreCase(TRUE))
				{
					feature.setPrimary(true);
				}
				features.add(feature);
			}
			LogUtil.info("Available features: URL(" + getUrl() + ") Number(" + features.size() + ")");
		} 
		catch (Exception e)
		{
			LogUtil.error("Unable to load features: URL(" + getUrl() + ")", e);
			throw e;
		}
		return features;
	}

	/**
	 * Tests the url connection.
	 * 
	 * @param url the url to test.
	 * @return true if the connection is successful, otherwise false.
	 * @throws Exception if an error occurs.
	 */
	public static boolean testConnection(URL url) throws Exception
	{
		InputStream in = null;
		boolean b = false;
		try
		{
			in = url.openStream();
			b = true;
		}
		catch (Exception e)
		{
			LogUtil.error("Error connecting to url: " + url.toString(), e);
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}
		return b;
	}
}
