/* Stand-in for the wizard host's table of required disk space (InstallShield MultiPlatform): bytes per path. */
package com.installshield.product;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequiredBytesTable
{
    private final Map<String, Long> bytes = new LinkedHashMap<String, Long>();

    /** Adds bytes to the entry of that path. */
    public void addBytes(String path, long count)
    {
        Long old = bytes.get(path);
        bytes.put(path, (old == null ? 0L : old) + count);
    }

    public long getTotalBytes()
    {
        long total = 0;
        for (Long value : bytes.values())
            total += value;
        return total;
    }
}
