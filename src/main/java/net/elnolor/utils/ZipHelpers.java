/*
 * Unpacks zip archives into a directory. The path-based extract opens the archive, passes it to
 * the stream-based extract, logs the file count, turns any failure into false and always closes
 * the stream. The stream-based extract walks the entries in order. It makes directories for names
 * ending in '/', writes every other entry as a file, and throws on a file entry whose canonical
 * path falls outside the target directory.
 */
package net.elnolor.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipHelpers {

    private static Logger logger = LoggerFactory.getLogger(S.log.utils);
    /**
     * Buffer size in bytes for each read from an entry.
     */
    static final int BUFFER_CHUNK = 4096;

    public static boolean extract(String zipFilePath, String unzipDir) {
        ZipInputStream zis = null;
        try {

            File file = new File(zipFilePath);
            logger.info("extracting {}, length={}", zipFilePath, file.length());

            zis = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFilePath)));

            // The count covers file entries only, not directory entries.
            int extracted = extract(zis, unzipDir);
            logger.info("extracted  {}, files count={}", zipFilePath, extracted);
            return true;
        } catch (Exception ex) {
            logger.error(String.format("Extract file '%s' to the dir '%s' error.", zipFilePath, unzipDir), ex);
        } finally {
            if (zis != null)
                try {
                    zis.close();
                } catch (IOException e) {
                    logger.error(String.format("Extract file '%s' to the dir '%s' error.", zipFilePath, unzipDir), e);
                }
        }
        return false;
    }

    /**
     * Reads from the stream's current entry to its end and leaves the stream open. On the first
     * entry that escapes, it throws, and files written before that stay on disk.
     */
    public static int extract(ZipInputStream zipInputStream, String unzipDir) throws IOException {
        byte[] buffer = new byte[BUFFER_CHUNK];
        ZipEntry ze = zipInputStream.getNextEntry();
        int filesCount = 0;
        // Entries must stay inside the target directory
        String canonicalDir = new File(unzipDir).getCanonicalPath() + File.separator;

        while (ze != null) {
            String fileName = ze.getName();

            if (!fileName.endsWith("/")) {
                File newFile = new File(unzipDir + File.separator + fileName);
                if (!newFile.getCanonicalPath().startsWith(canonicalDir))
                    throw new IOException("Zip entry outside target dir: " + fileName);
                // Parent folders are made even when the archive has no directory entry for them.
                new File(newFile.getParent()).mkdirs();

                FileOutputStream fos = new FileOutputStream(unzipDir + File.separator + fileName);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, so each file gets only its
                    // own bytes.
                    while ((len = zipInputStream.read(buffer, 0, BUFFER_CHUNK)) > -1)
                        fos.write(buffer, 0, len);
                } finally {
                    fos.close();
                }
                filesCount++;
            } else {
                (new File(unzipDir + File.separator + fileName.substring(0, fileName.length() - 1))).mkdirs();
            }

            //close this ZipEntry
            zipInputStream.closeEntry();
            // getNextEntry returns null after the last entry, which ends the loop.
            ze = zipInputStream.getNextEntry();
        }

        return filesCount;
    }
}
