/* Stand-in for the wizard host's design-time control definition (InstallShield MultiPlatform): a connection and an id; clones get fresh ids. */
package com.installshield.database.designtime;

import com.installshield.database.ConnectionDef;

public class ISControlDef
{
    /** Next id handed out by clone; always above every id seen so far. */
    private static int nextId = 1;

    private final ConnectionDef connectionDef;
    private final int id;

    public ISControlDef(ConnectionDef connectionDef, int id)
    {
        this.connectionDef = connectionDef;
        this.id = id;
        synchronized (ISControlDef.class) {
            if (id >= nextId)
                nextId = id + 1;
        }
    }

    private static synchronized int takeNextId()
    {
        return nextId++;
    }

    /** A copy with the same connection and a new id, for placing under another container. */
    public Object clone(ISContainerDef parent)
    {
        return new ISControlDef(connectionDef, takeNextId());
    }

    public ConnectionDef getConnectionDef()
    {
        return connectionDef;
    }

    public int getId()
    {
        return id;
    }
}
