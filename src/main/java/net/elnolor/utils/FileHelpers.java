/*
 * Static helpers built on java.io.File do common file-system work on plain string paths: existence
 * checks, creation, deletion, directory listings in several orders, recursive name search, UTF-8
 * text read and write, recursive copy, folder names, relative paths and rename. Most failures are
 * logged and turned into a return value such as false, an empty string or an empty list rather
 * than thrown. Deletion through delete(String) first renames its target to the path with the
 * current millisecond count appended, then removes the renamed copy. getRelativePath builds a
 * leaf-first list of canonical names for each path with getPathList and compares the two lists in
 * matchPathLists.
 */
package net.elnolor.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHelpers {

    private static Logger logger = LoggerFactory.getLogger(S.log.utils);

    public static boolean exists(final String path) {
        return new File(path).exists();
    }

    public static boolean exists(final Uri uri) {
        // A null Uri counts as absent; otherwise only the Uri's path part is checked, so any
        // scheme or query is ignored.
        return uri != null && new File(uri.getPath()).exists();
    }

    public static void createDirectories(String path) {
        // mkdirs also creates missing parents; its boolean result is dropped, so a failure is
        // silent.
        new File(path).mkdirs();
    }

    public static void createFile(final String path) {
        try {
            final File file = new File(path);
            // An existing file is left untouched, never truncated.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            logger.error("Error creating file", e.getMessage());
        }
    }

    public static void delete(final String path) {
        final File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                // The directory is moved aside to its path followed by the millisecond count, so
                // the original path is released before the renamed tree is removed recursively.
                final File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(to);
                deleteDirectory(to);
                // Logs the original path, not the renamed one that was actually removed.
                logger.debug("deleted dir  {}", file.getAbsolutePath());
            }
            else
                deleteFile(file);
        }
    }

    /**
     * Returns the result of deleting the renamed file, not of the rename.
     */
    public static boolean deleteFile(final File file) {
        final String path = file.getAbsolutePath();
        // The file is renamed first, then the renamed file is deleted.
        final File to = new File(path + System.currentTimeMillis());
        file.renameTo(to);
        boolean deleted = to.delete();
        logger.debug("deleted file {}", path);
        return deleted;
    }

    /**
     * Depth first: each subdirectory is emptied before it is deleted, since File.delete does not
     * remove a non-empty directory. A null listing skips straight to the final delete.
     */
    private static void deleteDirectory(final File dir) {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory())
                    deleteDirectory(file);
                else
                    file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Gives bare names, not full paths, in File.list order. A missing path or a non-directory
     * gives an immutable empty list.
     */
    public static List<String> contents(final String path) {
        final String[] names = new File(path).list();
        if (names == null)
            return Collections.emptyList();
        else
            return Arrays.asList(names);
    }

    public static List<String> contentsReverseOrder(final String path) {
        final File file = new File(path);
        final String[] names = file.list();
        if (names == null)
            return Collections.emptyList();
        else {
            // Descending String order compares char by char, so names a2, a10 and b come back as
            // b, a2, a10.
            Arrays.sort(names, Collections.reverseOrder());
            return Arrays.asList(names);
        }
    }

    public static List<File> contentsLastModifiedReverseOrder(final File dir) {
        File[] names = dir.listFiles();
        if (names == null)
            return Collections.emptyList();
        else {
            Arrays.sort(names, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Comparing rhs to lhs puts the newest first; a file whose time cannot be read
                    // reports 0 and sorts last.
                    return (Long.valueOf(rhs.lastModified())).compareTo(Long.valueOf(lhs.lastModified()));
                }
            });
            return Arrays.asList(names);
        }
    }

    public static List<String> contentsNotJournal(final String path) {
        final String[] names = new File(path).list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Drops any entry, file or directory, whose name ends in .journal,
                // case-sensitively.
                return !name.endsWith(".journal");
            }
        });
        if (names == null)
            return Collections.emptyList();
        else
            return Arrays.asList(names);
    }

    /**
     * Depth-first search by exact name. A match at any depth returns at once, before later
     * siblings are scanned. The result is rootPath joined to the names with File.separator, so it
     * is relative when rootPath is. An empty string means not found.
     */
    public static String find(final String rootPath, final String targetName) {
        for (String name : contents(rootPath)) {
            String path = rootPath + File.separator + name;
            if (name.equals(targetName))
                return path;
            else if ((new File(path)).isDirectory()) {
                // An empty result means the subtree had no match, so the loop moves on to the next
                // sibling.
                final String result = find(path, targetName);
                if (!TextUtils.isEmpty(result))
                    return result;
            }
        }
        return "";
    }

    public static void writeUtf8(final String filePath, final String utf8String) {
        OutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
            // Overwrites any existing file; an encoding or I/O error is only logged, never
            // reported to the caller.
            stream.write(utf8String.getBytes("UTF-8"));
        } catch (Exception e) {
            logger.error("WriteUtf8", e);
        } finally {
            if (stream != null) {
                try {
                    // Closing the BufferedOutputStream flushes it, so the bytes reach the file
                    // here.
                    stream.close();
                } catch (Exception e) {
                    logger.error("close stream", e);
                }
            }
        }
    }

    public static String readUtf8(final String filePath) {
        File file = new File(filePath);
        return readUtf8(file);
    }

    public static String readUtf8(final File file) {
        String strContent = "";
        InputStream stream = null;

        try {
            // The whole file goes into one array sized from File.length. A missing file has length
            // 0, the FileInputStream then throws, and the error is logged.
            int length = (int) file.length();
            byte[] bytes = new byte[length];

            int offset = 0;
            int numRead = 0;
            stream = new BufferedInputStream(new FileInputStream(file));
            // read may return fewer bytes than asked, so the loop keeps filling from offset until
            // length bytes are in or the stream ends.
            while (offset < length
                    && (numRead = stream.read(bytes, offset, length - offset)) != -1) {
                offset += numRead;
            }

            strContent = new String(bytes, "UTF-8");
        } catch (Exception e) {
            logger.error("ReadUtf8", e);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (Exception e) {
                    logger.error("close stream", e);
                }
        }

        // An empty string on any failure, indistinguishable from an empty file.
        return strContent;
    }

    /**
     * Copies a single file, or a directory tree by recursing on each child name. For a directory
     * the nested results are ignored and true is returned. For a file, true means every byte was
     * written and flushed, and false means an error was logged. An existing destination file is
     * overwritten.
     */
    public static boolean copy(String srcPath, String dstPath) {
        logger.debug("copy from '{}' to '{}'", srcPath, dstPath);

        File src = new File(srcPath);
        File dst = new File(dstPath);

        if (src.isDirectory()) {
            // mkdir, not mkdirs, so the parent of dstPath must already exist.
            if (!dst.exists())
                dst.mkdir();

            String files[] = src.list();
            int filesLength = files.length;
            for (int i = 0; i < filesLength; i++) {
                String src1 = srcPath + File.separator + files[i];
                String dst1 = dstPath + File.separator + files[i];
                copy(src1, dst1);
            }
            return true;
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(srcPath));
                out = new BufferedOutputStream(new FileOutputStream(dstPath));

                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                // The finally block still closes both streams after this return.
                return true;
            } catch (Exception e) {
                logger.error("Copy", e);
            } finally {
                // out closes before in. Each close has its own catch, so a failing close does not
                // skip the other.
                if (out != null)
                    try {
                        out.close();
                    } catch (Exception e) {
                        logger.error("close stream", e);
                    }
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.error("close stream", e);
                    }
            }
        }
        return false;
    }

    /**
     * Returns the text before the first '/', so a/b/c.txt gives a; null or empty input comes back
     * unchanged.
     */
    public static String firstFolderName(final String path) {
        if (TextUtils.isEmpty(path))
            return path;
        else
            return path.substring(0, path.indexOf('/', 0));
    }

    /**
     * Resolves a folder on disk with getFolderFromPath, then returns the segment after the last
     * '/'. An existing file /sdcard/app/x.txt gives /sdcard/app and then app.
     */
    public static String lastFolderName(final String path) {
        if (TextUtils.isEmpty(path))
            return path;
        else {
            final String curFolder = getFolderFromPath(path);
            if (TextUtils.isEmpty(curFolder))
                return curFolder;
            else
                return curFolder.substring(curFolder.lastIndexOf('/') + 1);
        }
    }

    /**
     * Only an existing regular file is cut down to its name; a directory or a path that does not
     * exist comes back as given.
     */
    static String fileNameFromPath(final String path) {
        final File file = new File(path);
        if (file.isDirectory())
            return path;
        else if (file.isFile())
            return file.getName();
        else
            return path;
    }

    /**
     * Checks the disk: a directory comes back as given, a file yields its absolute parent without
     * a trailing separator, and anything else yields an empty string. For file /a/b/c.txt,
     * removing c.txt leaves /a/b/, and dropping the separator gives /a/b.
     */
    public static String getFolderFromPath(String path) {
        final File file = new File(path);
        if (file.isDirectory())
            return path;
        else if (file.isFile()) {
            final String fileName = file.getName();
            String filePath = file.getAbsolutePath();
            filePath = filePath.substring(0, filePath.length() - fileName.length());
            if (filePath.endsWith(File.separator))
                return filePath.substring(0, filePath.length() - 1);
            else
                return filePath;
        } else {
            return "";
        }
    }

    /**
     * Children are deleted before their parent because File.delete leaves non-empty directories;
     * unlike delete(String) there is no rename and no logging.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Walks up from the canonical file through getParentFile, so the list runs leaf first and ends
     * with the root's name, which is empty. /a/b gives [b, a, ""]. Returns null if
     * canonicalisation throws.
     */
    private static List getPathList(final File path) {
        List<String> l = null;

        try {
            File r = path.getCanonicalFile();
            l = new ArrayList<String>();
            while (r != null) {
                l.add(r.getName());
                r = r.getParentFile();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            l = null;
        }

        return l;
    }

    private static String matchPathLists(final List r, final List l) {
        int i;
        int j;
        String s = "";

        // Walks both lists from the root end while the names match; i and j stop at the first
        // differing level.
        for (i = r.size() - 1, j = l.size() - 1; (i >= 0) && (j >= 0); i--, j--) {
            if (!r.get(i).equals(l.get(j)))
                break;
        }

        // Each level left in r, the starting path, becomes one ../ step.
        for (; i >= 0; i--)
            s += ".." + File.separator;

        // The rest of l, the target, is added from the shared folder down, with separators between
        // names and none after the last.
        for (; j >= 1; j--)
            s += l.get(j) + File.separator;

        if (j >= 0)
            s += l.get(j);

        return s;
    }

    /**
     * Path from file to to, with file taken as a directory. From /a/b/c to /a/d, the lists
     * [c,b,a,""] and [d,a,""] match on "" and a, leaving b and c for two ../ steps and then d,
     * giving ../../d. Equal paths give an empty string.
     */
    public static String getRelativePath(final File file, final File to) {
        List fP = getPathList(file);
        List tP = getPathList(to);
        return matchPathLists(fP, tP);
    }

    /**
     * Returns false when either name is null or the original does not exist; otherwise returns the
     * result of File.renameTo.
     */
    public static boolean rename(final String original, final String newName) {
        if (original == null || newName == null)
            return false;
        final File file = new File(original);
        if (file.exists())
            return file.renameTo(new File(newName));
        else
            return false;
    }
}
