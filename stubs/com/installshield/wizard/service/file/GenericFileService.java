/* Stand-in for the wizard host's file service (InstallShield MultiPlatform): copies, moves and deletes files
 * and folders on the real file system and grants POSIX permissions from octal bits. */
package com.installshield.wizard.service.file;

import com.installshield.util.FileAttributes;
import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Carries out file operations with java.nio on the real file system. Folder copies merge into the
 * target. File copies and moves create any missing parent folders. Deletions report a numeric code
 * instead of throwing. Permission changes only add octal rwx bits, using POSIX permissions where
 * the file system supports them and java.io.File flags otherwise.
 */
public class GenericFileService
{
    /** Merges the folder src into dst (created when missing); sub folders too when recursive. */
    public void copyDirectory(String src, String dst, boolean overwrite, boolean recursive) throws ServiceException
    {
        Path source = Paths.get(src);
        Path target = Paths.get(dst);
        if (!Files.isDirectory(source))
            throw new ServiceException(ServiceException.OPERATION_FAILED, "Source folder does not exist: " + src);
        try {
            copyTree(source, target, overwrite, recursive);
        } catch (IOException e) {
            throw failed("Cannot copy " + src + " to " + dst, e);
        }
    }

    private void copyTree(Path source, Path target, boolean overwrite, boolean recursive) throws IOException
    {
        Files.createDirectories(target);
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(source)) {
            for (Path entry : entries) {
                Path to = target.resolve(entry.getFileName().toString());
                if (Files.isDirectory(entry)) {
                    if (recursive)
                        copyTree(entry, to, overwrite, true);
                } else {
                    copyOne(entry, to, overwrite);
                }
            }
        }
    }

    private static void copyOne(Path from, Path to, boolean overwrite) throws IOException
    {
        if (Files.exists(to, LinkOption.NOFOLLOW_LINKS) && !overwrite)
            return;
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Copies a file, creating the target's parent folders; an existing target is kept unless overwrite. */
    public void copyFile(String src, String dst, boolean overwrite) throws ServiceException
    {
        Path source = Paths.get(src);
        Path target = Paths.get(dst);
        if (!Files.isRegularFile(source))
            throw new ServiceException(ServiceException.OPERATION_FAILED, "Source file does not exist: " + src);
        try {
            Path parent = target.toAbsolutePath().getParent();
            if (parent != null)
                Files.createDirectories(parent);
            copyOne(source, target, overwrite);
        } catch (IOException e) {
            throw failed("Cannot copy " + src + " to " + dst, e);
        }
    }

    /** Moves a file or folder, creating the target's parent folders; an existing target is kept unless overwrite. */
    public void moveFile(String src, String dst, boolean overwrite) throws ServiceException
    {
        Path source = Paths.get(src);
        Path target = Paths.get(dst);
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS))
            throw new ServiceException(ServiceException.OPERATION_FAILED, "Source does not exist: " + src);
        try {
            Path parent = target.toAbsolutePath().getParent();
            if (parent != null)
                Files.createDirectories(parent);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (!overwrite)
                    throw new ServiceException(ServiceException.OPERATION_FAILED, "Target exists: " + dst);
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source, target);
            }
        } catch (IOException e) {
            throw failed("Cannot move " + src + " to " + dst, e);
        }
    }

    /** Deletes a file: 0 when deleted, 1 when it does not exist or is a folder, 2 when it could not be deleted. */
    public int deleteFile(String path)
    {
        Path file = Paths.get(path);
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS) || Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS))
            return 1;
        try {
            Files.delete(file);
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    /**
     * Deletes a folder: with deleteContents everything in it first; with onlyIfEmpty only when it is empty.
     * 0 when the folder is gone; 1 when it is not a folder, 2 when not empty and onlyIfEmpty,
     * 3 when something in it could not be deleted.
     */
    public int deleteDirectory(String dir, boolean onlyIfEmpty, boolean deleteContents)
    {
        Path folder = Paths.get(dir);
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS))
            return 1;
        try {
            if (onlyIfEmpty || !deleteContents) {
                boolean empty;
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
                    empty = !entries.iterator().hasNext();
                }
                if (!empty)
                    return onlyIfEmpty ? 2 : 3;
                Files.delete(folder);
                return 0;
            }
            final boolean[] failed = { false };
            Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                {
                    try {
                        Files.delete(file);
                    } catch (IOException e) {
                        failed[0] = true;
                    }
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFileFailed(Path file, IOException e)
                {
                    failed[0] = true;
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult postVisitDirectory(Path d, IOException e)
                {
                    try {
                        Files.delete(d);
                    } catch (IOException ex) {
                        failed[0] = true;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            return Files.exists(folder, LinkOption.NOFOLLOW_LINKS) ? 3 : 0;
        } catch (IOException e) {
            return 3;
        }
    }

    /** Grants the octal permission bits (owner/group/others rwx): they are added to the file's current ones. */
    public void setFileAttributes(String path, FileAttributes attributes) throws ServiceException
    {
        Path file = Paths.get(path);
        if (!Files.exists(file))
            throw new ServiceException(ServiceException.OPERATION_FAILED, "File does not exist: " + path);
        int bits = attributes.getAttributes();
        try {
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Set<PosixFilePermission> permissions = toPermissions(bits);
                permissions.addAll(Files.getPosixFilePermissions(file));
                Files.setPosixFilePermissions(file, permissions);
            } else {
                File f = file.toFile();
                if ((bits & 0444) != 0)
                    f.setReadable(true, (bits & 0044) == 0);
                if ((bits & 0222) != 0)
                    f.setWritable(true, (bits & 0022) == 0);
                if ((bits & 0111) != 0)
                    f.setExecutable(true, (bits & 0011) == 0);
            }
        } catch (IOException | UnsupportedOperationException e) {
            throw failed("Cannot set attributes of " + path, e);
        }
    }

    private static Set<PosixFilePermission> toPermissions(int bits)
    {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = {
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE };
        for (int i = 0; i < order.length; i++)
            if ((bits & (0400 >> i)) != 0)
                set.add(order[i]);
        return set;
    }

    private static ServiceException failed(String message, Exception cause)
    {
        ServiceException e = new ServiceException(ServiceException.OPERATION_FAILED, message + ": " + cause);
        e.initCause(cause);
        return e;
    }
}
