/* Stand-in for the media stacking tool's stack specification (IBM build stacking tool): volumes, common info and a version. */
package com.ibm.bldstack.specification.data;

import java.util.ArrayList;

public class StackSpecification
{
    private final ArrayList volumes;
    private final CommonInfo commonInfo;
    private final short version;

    /** volumes holds Volume objects. */
    public StackSpecification(ArrayList volumes, CommonInfo commonInfo, short version)
    {
        this.volumes = volumes == null ? new ArrayList() : volumes;
        this.commonInfo = commonInfo;
        this.version = version;
    }

    public ArrayList getVolumes()
    {
        return volumes;
    }

    public CommonInfo getCommonInfo()
    {
        return commonInfo;
    }

    public short getVersion()
    {
        return version;
    }
}
