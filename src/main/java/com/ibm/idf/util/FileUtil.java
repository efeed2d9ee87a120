package com.ibm.idf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: recursive delete and size, copying, and writing text files line by line.
 */
public class FileUtil
{
    /**
     * Delete a file or a folder with everything under it.
     *
     * @return true when the file is gone (also when it did not exist).
     */
    public static boolean deleteDir(File file)
    {
        if (file == null)
        {
            return true;
        }
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteDir(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }

    /**
     * Schedule a file or a folder with everything under it for deletion when the JVM exits.
     * Parents are registered before children, so children are deleted first.
     */
    public static void deleteDirOnExit(File file)
    {
        if (file == null)
        {
            return;
        }
        file.deleteOnExit();
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteDirOnExit(child);
                }
            }
        }
    }

    /** Copy all bytes of a stream to another. Neither stream is closed. */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /** Copy a file, creating the target's parent folders and overwriting the target. */
    public static void copyFile(File source, File target) throws IOException
    {
        makeParent(target);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target))
        {
            copyFile(in, out);
        }
    }

    /**
     * Write each element's toString() as a line ending with the platform line separator.
     *
     * @param append         append to an existing file instead of replacing it.
     * @param encoding       the character encoding, e.g. {@link XMLParser#UTF8}.
     * @param createFolders  create the parent folders first.
     */
    public static void write(File file, List lines, boolean append, String encoding, boolean createFolders)
        throws IOException
    {
        write(file, lines, append, encoding, createFolders, System.lineSeparator());
    }

    /**
     * Write a script: like {@link #write}, but lines end with "\r\n" for a ".bat" file and with
     * "\n" otherwise, whatever the platform.
     */
    public static void writeforScript(File file, List lines, boolean append, String encoding, boolean createFolders)
        throws IOException
    {
        String end = file.getName().toLowerCase(Locale.ROOT).endsWith(".bat") ? "\r\n" : "\n";
        write(file, lines, append, encoding, createFolders, end);
    }

    private static void write(File file, List lines, boolean append, String encoding, boolean createFolders,
        String lineEnd) throws IOException
    {
        if (createFolders)
        {
            makeParent(file);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, append),
            encoding == null ? XMLParser.UTF8 : encoding))
        {
            if (lines != null)
            {
                for (Object line : lines)
                {
                    out.write(String.valueOf(line));
                    out.write(lineEnd);
                }
            }
        }
    }

    /** The length of a file, or the total length of the files in a folder tree (0 if missing). */
    public static long getSize(File file)
    {
        if (file == null || !file.exists())
        {
            return 0;
        }
        if (!file.isDirectory())
        {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                size += getSize(child);
            }
        }
        return size;
    }

    /** The files in a folder whose name ends with "." + extension (case ignored). */
    public static File[] listFiles(File folder, String extension)
    {
        List<File> result = new ArrayList<File>();
        File[] children = folder == null ? null : folder.listFiles();
        if (children != null)
        {
            String suffix = ("." + extension).toLowerCase(Locale.ROOT);
            for (File child : children)
            {
                if (child.isFile() && child.getName().toLowerCase(Locale.ROOT).endsWith(suffix))
                {
                    result.add(child);
                }
            }
        }
        return result.toArray(new File[result.size()]);
    }

    /** Create the missing parent folders of a file. */
    static void makeParent(File file)
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
        {
            parent.mkdirs();
        }
    }
}
