/* Stand-in for the media stacking tool's volume (IBM build stacking tool): a numbered medium with an id and its entries. */
package com.ibm.bldstack.specification.data;

import java.util.ArrayList;

public class Volume
{
    private final short number;
    private String id;
    private final ArrayList specEntries = new ArrayList();

    public Volume(short number)
    {
        this.number = number;
    }

    public short getNumber()
    {
        return number;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void addSpecEntry(DeltaPublishedItemSpecEntry entry)
    {
        specEntries.add(entry);
    }

    /** The DeltaPublishedItemSpecEntry objects, in the order added. */
    public ArrayList getSpecEntries()
    {
        return specEntries;
    }
}
