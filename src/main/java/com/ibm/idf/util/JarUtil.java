/*
 * Builds jar files from a table of entry names to files, and totals the uncompressed size of a
 * jar's entries. create opens the jar stream with a manifest. It then streams each file through
 * FileUtil.copyFile into its own entry. size trusts the size recorded for each entry and counts
 * the bytes by reading the entry only when no size was recorded.
 */
package com.ibm.idf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Creating jars and measuring their content.
 */
public class JarUtil
{
    /**
     * Write a jar with a version 1.0 manifest, holding each file under its entry name.
     *
     * @param files  entry name (String) to File.
     */
    public static void create(File jar, Hashtable files) throws IOException
    {
        Manifest manifest = new Manifest();
        // The version is set before the stream is opened because the JarOutputStream constructor
        // writes the manifest right away as the first entry.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Missing parent folders are created first so that opening the FileOutputStream does not
        // fail for a new output folder.
        FileUtil.makeParent(jar);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest))
        {
            // Hashtable iteration order is unspecified, so the entries need not appear in the jar
            // in the order they were put into the table.
            for (Object o : files.entrySet())
            {
                Map.Entry entry = (Map.Entry)o;
                File file = (File)entry.getValue();
                // Names built with Windows separators, such as "doc\a.txt", become "doc/a.txt",
                // the separator that zip entry names use.
                String name = entry.getKey().toString().replace('\\', '/');
                JarEntry jarEntry = new JarEntry(name);
                jarEntry.setTime(file.lastModified());
                out.putNextEntry(jarEntry);
                try (InputStream in = new FileInputStream(file))
                {
                    // copyFile flushes but does not close the jar stream, so the stream stays open
                    // for the next entry; closeEntry ends this one.
                    FileUtil.copyFile(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /** The sum of the uncompressed sizes of the jar's entries. */
    public static long size(File jar) throws IOException
    {
        long total = 0;
        // The second argument turns off signature verification, which only reading sizes does not
        // need.
        try (JarFile jarFile = new JarFile(jar, false))
        {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                long size = entry.getSize();
                // getSize gives -1 when the size is not recorded; the bytes are then counted by
                // reading the entry. Entries of 100 bytes and an unrecorded 50 bytes give a total
                // of 150.
                if (size < 0)
                {
                    size = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = jarFile.getInputStream(entry))
                    {
                        int count;
                        while ((count = in.read(buffer)) != -1)
                        {
                            size += count;
                        }
                    }
                }
                total += size;
            }
        }
        return total;
    }
}
