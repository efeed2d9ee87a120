package com.ibm.idf.dsl.is.util;

import com.ibm.idf.util.LogUtil;
import com.ibm.idf.util.TimeUtil;
import com.ibm.jsse.IBMJSSEProvider;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Methods to maintain the BP registry.
 */
public class RegistryUtil extends com.ibm.idf.util.RegistryUtil
{
    /** This registry value is appended to an install location. */
    public static final String TIME_STAMP = "INSTALLATION_DATE";

    /**
     * Add a product to the registry.
     * 
     * @param  productKey         Key to a product.
     * @param  installLocation    Location the product is installed.
     * @throws Exception          Failed to add the product.
     */
    public static void addProduct(String productKey, String installLocation) throws Exception
    {
        // The key must not contain SEPARATOR, because locations are later cut out of key names by
        // that separator.
        checkProductKey(productKey);

        // The location is stored in the value name, not the value. Key "ic" at "/opt/ic" gives
        // "ic" + SEPARATOR + "/opt/ic" + SEPARATOR + "INSTALLATION_DATE".
        String regKey = productKey + SEPARATOR + installLocation + SEPARATOR + TIME_STAMP;

        // The same key may be added at several locations, but only once per location.
        if (isProductInstalled(productKey, installLocation))
        {
            throw new Exception("The registry key '" + productKey + "' is already in use.");
        }
        else
        {
            setRegValue(0, regKey, TimeUtil.getTimeStamp());
            LogUtil.info("Added product to the registry: " + regKey + "  " + installLocation);
        }
    }

    /**
     * Get all of the installation locations for a specified key.
     * 
     * @param  productKey     The key for a product.
     * @return                The installation locations of the specified key.
     * @throws Exception      Failed to access registry.
     */
    public static String[] getProductInstallLocations(String productKey) throws Exception
    {
        Enumeration e = getRegValues(0).keys();
        ArrayList valueList = new ArrayList();

        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            // The trailing SEPARATOR stops key "ic" from also matching entries of "ic2".
            if (key.startsWith(productKey + SEPARATOR))
            {
                String location = getInstallLocation(productKey, key);
                if (location != null)
                {
                    valueList.add(location);
                }
            }
        }

        // Returns an empty array when the key has no entries.
        String[] values = new String[valueList.size()];
        return (String[]) valueList.toArray(values);
    }

    /**
     * See if a product with specified key has been installed.
     * 
     * @param  productKey         Product registry key.
     * @param  installLocation    Product install location.
     * @return                    Product installation status.
     * @throws Exception          Failed to access the registry.
     */
    public static boolean isProductInstalled(String productKey, String installLocation) throws Exception
    {
        String regKey = productKey + SEPARATOR + installLocation + SEPARATOR + TIME_STAMP;

        // The timestamp value alone decides whether the product counts as installed.
        if (getRegValue(0, regKey) == null)
            return false;

        return true;
    }

    /**
     * Remove a product from the registry.
     * 
     * @param  productKey         Product registry key.
     * @param  installLocation    Product installation location.
     * @throws Exception          Failed to access the registry.
     */
    public static void removeProduct(String productKey, String installLocation) throws Exception
    {
        Enumeration e = getRegValues(0).keys();

        // Every value under this key and location is deleted, not just the timestamp. The trailing
        // SEPARATOR keeps "/opt/ic2" from matching "/opt/ic".
        String key = productKey + SEPARATOR + installLocation + SEPARATOR;
        while (e.hasMoreElements())
        {
            String regkey = (String)e.nextElement();
            if (regkey.startsWith(key))
            {
                deleteRegValue(0, regkey);
            }
        }
        
        LogUtil.info("Removed the product from the registry: " + productKey + "  " + installLocation);
    }

    /**
     * Retrieves the path to the installation location of the given product key.
     * 
     * @param  key        The name of the product.
     * @param  regkey     The key for the product.
     * @return            The installation location for the given key.
     */
    private static String getInstallLocation(String key, String regkey)
    {
        int prefixLen = key.length() + SEPARATOR.length();
        // lastIndexOf keeps any SEPARATOR inside the location. With a one-character SEPARATOR such
        // as "|", key "ic" and "ic|/opt|INSTALLATION_DATE" give 3 and 7, which yields "/opt".
        int suffixLen = regkey.lastIndexOf(SEPARATOR);
        
        if (prefixLen < suffixLen)
        {
            return regkey.substring(prefixLen, suffixLen);
        }

        // Returns null when nothing lies between the key prefix and the last separator.
        return null;
    }

    /**
     * Check a product key.
     * 
     * @param  productKey         Product registry key.
     * @throws Exception          Throws exception if the key is not valid.
     */
    private static void checkProductKey(String productKey) throws Exception
    {
        if (productKey.indexOf(SEPARATOR) != -1)
        {
            throw new Exception("Invalid product key:  ProductKey(" + productKey + ")  IllegalSubString(" + SEPARATOR + ")");
        }
    }
    
    /**
     * Remove all the invalid install locations from the registry.
     * 
     * @param  productKey     Product registry key.
     * @throws Exception      Failed to access the registry.
     */
    public static void cleanRegistry(String productKey) throws Exception
    {
        String[] installLocations = getProductInstallLocations(productKey);

        for (int i = 0; i < installLocations.length; i++)
        {
            String location = installLocations[i];
            File dir = new File(location);

            // Entries whose directory no longer exists are dropped. Existing ones are kept.
            if (!dir.exists())
            {
                removeProduct(productKey, location);
            }
        }
    }
    
    /**
     * Add the provider to the provider list.
     */
    public static void addProvider()
    {
        // Register the IBM SSL protocol handler and JSSE provider
        LogUtil.info("Initialize");
        // This replaces any earlier java.protocol.handler.pkgs value rather than appending to it.
        System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
        // The provider is added at the lowest preference. A second call does not add it again,
        // since Security.addProvider skips a provider name that is already installed.
        Security.addProvider(new IBMJSSEProvider());
    }
}
