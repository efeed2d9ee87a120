/* Stand-in for the media stacking tool's common media information (IBM build stacking tool): media type and sub type. */
package com.ibm.bldstack.specification.data;

public class CommonInfo
{
    private String mediaType;
    private String mediaSubType;

    public CommonInfo()
    {
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }

    public String getMediaSubType()
    {
        return mediaSubType;
    }

    public void setMediaSubType(String mediaSubType)
    {
        this.mediaSubType = mediaSubType;
    }
}
