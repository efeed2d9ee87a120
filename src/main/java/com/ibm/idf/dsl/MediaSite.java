package com.ibm.idf.dsl;

import com.ibm.idf.util.DOMUtil;
import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.XMLParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MediaSite extends RemoteSite 
{
	/** The media attribute. */
	public static final String MEDIA = "media";
	/** The required attribute. */
	public static final String REQUIRED = "required";

	/**
	 * Default constructor.
	 * 
	 * @param url the url of the site.
	 */
	public MediaSite(URL url)
	{
		super(url);
	}
	
	/**
	 * Loads a list of available features.
	 * 
	 * @return a list of Features or an empty list.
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
				MediaFeature feature = new MediaFeature();
				loadFeature(feature, element);
				feature.setUpdateSite(getUrl());
				String required = element.getAttribute(REQUIRED);
				if (required.equalsIgnoreCase(TRUE))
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
	 * Loads a media feature's data from a feature element.
	 * 
	 * @param feature the MediaFeature to load data into.
	 * @param element the feature element.
	 * @throws Exception if an error occurs.
	 */
	protected void loadFeature(Feature feature, Element element) throws Exception 
	{
		super.loadFeature(feature, element);
		((MediaFeature)feature).setMediaId(element.getAttribute(MEDIA));
	}

	/**
	 * Gets the Media Id supported by this site.
	 * 
	 * @return the Media Id.
	 */
	public String getMediaId()
	{
		String mediaId = null;
		try
		{
			Document document = XMLParser.parse(Site.createURL(getUrl().toString() + "/" + SITE_FILE), false, XMLParser.UTF8);
			Element root = document.getDocumentElement();
			mediaId = root.getAttribute(MEDIA);
		}
		catch (Exception e)
		{
			LogUtil.warning("Could not determine media" + e.toString());
		}
		return mediaId;
	}
}
