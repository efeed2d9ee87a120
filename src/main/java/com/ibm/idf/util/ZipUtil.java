package com.ibm.idf.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extraction of zip archives.
 */
public class ZipUtil
{
    /**
     * Extract every entry of a zip under a folder, creating folders and overwriting files.
     *
     * @param verbose  log each entry with {@link LogUtil#info}.
     */
    public static void extractAll(ZipFile zip, File folder, boolean verbose) throws IOException
    {
        folder.mkdirs();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            File target = new File(folder, entry.getName());
            if (verbose)
            {
                LogUtil.info("Extracting: " + entry.getName());
            }
            if (entry.isDirectory())
            {
                target.mkdirs();
                continue;
            }
            FileUtil.makeParent(target);
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target))
            {
                FileUtil.copyFile(in, out);
            }
        }
    }
}
