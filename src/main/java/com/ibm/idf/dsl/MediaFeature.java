package com.ibm.idf.dsl;

public class MediaFeature extends Feature 
{
	private String mediaId = null;
	private String mediaNumber = null;
	private String mediaType = null;

	/**
	 * Gets the media Id.
	 * 
	 * @return the media id.
	 */
	public String getMediaId()
	{
		return mediaId;
	}

	/**
	 * Sets the media id.
	 * 
	 * @param mediaId the media id.
	 */
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
		String[] parts = mediaId.split(":");
		
		mediaType  = parts[1];
		mediaNumber = parts[2];
	}

	/**
	 * Gets the media number.
	 * 
	 * @return the media number.
	 */
	public String getMediaNumber()
	{
		return mediaNumber;
	}

	/**
	 * Gets the media type.
	 * 
	 * @return the media type.
	 */
	public String getMediaType()
	{
		return mediaType;
	}
}
