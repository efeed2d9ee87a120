package com.ibm.idf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The product registry that lasts between runs: name/value pairs per numbered root, kept in the
 * properties file {@code <folder>/registry<root>.properties}. The folder is the system property
 * {@code idf.registry}, or {@code <user.home>/.idf}.
 */
public class RegistryUtil
{
    /** Separates the parts of a value name. */
    public static final String SEPARATOR = "|";

    /** Set a value, replacing any earlier one. */
    public static synchronized void setRegValue(int root, String name, String value) throws IOException
    {
        Properties properties = load(root);
        properties.setProperty(name, value);
        store(root, properties);
    }

    /** A value, or null when absent. */
    public static synchronized String getRegValue(int root, String name) throws IOException
    {
        return load(root).getProperty(name);
    }

    /** All name to value pairs of a root. */
    public static synchronized Hashtable getRegValues(int root) throws IOException
    {
        Properties properties = load(root);
        Hashtable<String, String> values = new Hashtable<String, String>();
        for (String name : properties.stringPropertyNames())
        {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }

    /** Delete a value; nothing happens when it is absent. */
    public static synchronized void deleteRegValue(int root, String name) throws IOException
    {
        Properties properties = load(root);
        if (properties.remove(name) != null)
        {
            store(root, properties);
        }
    }

    private static File getFile(int root)
    {
        String folder = System.getProperty("idf.registry");
        File dir = folder != null ? new File(folder) : new File(System.getProperty("user.home"), ".idf");
        return new File(dir, "registry" + root + ".properties");
    }

    private static Properties load(int root) throws IOException
    {
        Properties properties = new Properties();
        File file = getFile(root);
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }
        }
        return properties;
    }

    private static void store(int root, Properties properties) throws IOException
    {
        File file = getFile(root);
        FileUtil.makeParent(file);
        try (OutputStream out = new FileOutputStream(file))
        {
            properties.store(out, "IDF product registry");
        }
    }
}
