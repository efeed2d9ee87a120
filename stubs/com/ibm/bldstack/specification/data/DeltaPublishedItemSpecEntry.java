/* Stand-in for the media stacking tool's spec entry (IBM build stacking tool): one file placed on a volume. */
package com.ibm.bldstack.specification.data;

public class DeltaPublishedItemSpecEntry
{
    private final String volumeId;
    private String sourceLocation;
    private String mediaPath;
    private String filename;

    public DeltaPublishedItemSpecEntry(String volumeId)
    {
        this.volumeId = volumeId;
    }

    public String getVolumeId()
    {
        return volumeId;
    }

    public String getSourceLocation()
    {
        return sourceLocation;
    }

    public void setSourceLocation(String sourceLocation)
    {
        this.sourceLocation = sourceLocation;
    }

    public String getMediaPath()
    {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath)
    {
        this.mediaPath = mediaPath;
    }

    /** The name on the medium when it differs from the source file name, else null. */
    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }
}
