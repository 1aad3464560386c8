/*
 * Extracts a zip archive into a directory in two passes over the file: one counts the entries and
 * one writes them, so progress can be reported to an HttpGetFile listener as a percentage. Files
 * are written under a .tmp name and renamed when complete, and every entry path is checked to
 * resolve inside the output directory. terminate sets a flag that is checked before each entry.
 * Once it is set, extraction stops and the output directory is deleted.
 */
package net.elnolor.replica.proxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipManager {
	private Logger logger = LoggerFactory.getLogger(S.log.utils);
	
    AtomicBoolean terminated = new AtomicBoolean(false);
    
    /**
     * Returns false if counting, reading or writing throws, and true otherwise, also when stopped
     * by terminate.
     */
    public boolean extract(String archive, String outdir, HttpGetFile listener) {        
        ZipInputStream zipFile = null;

        try
        {            
            int totalEntities;
            totalEntities = getNumberOfEntity(archive);
            
            zipFile = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
            extract(zipFile, outdir, totalEntities, listener);
        }
        catch(Exception e)
        {
            logger.error(String.format("Extract file '%s' to the dir '%s' error.", archive, outdir), e);
            return false;
        }
        finally{
        	if(zipFile != null)
				try {
					zipFile.close();
				} catch (IOException e) {
					logger.error(String.format("Extract file '%s' to the dir '%s' error.", archive, outdir), e);
				}
        	
        	// Deleting the output directory after a stop removes the partly extracted files
        	// together with anything else already in that directory.
        	if(terminated.get())
        		FileHelpers.delete(outdir);
        }
        
        return true;
    }
   
    private int getNumberOfEntity(String archive)
        throws IOException
    {
    	ZipInputStream zipFile = null;
    	
    	try{
	        int totalEntities = 0;
	        
	        zipFile = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
	        ZipEntry entry = zipFile.getNextEntry();
	        while (entry != null) { 
	        	totalEntities++;
	            entry = zipFile.getNextEntry();
	        }
	        
	        return totalEntities;
    	} finally {
    		if(zipFile != null)
    			zipFile.close();
    	}
    }
    
    static final int BUFFER_CHUNK = 4096; 
    private void extract(ZipInputStream zipFile, String outdir, int totalEntities, HttpGetFile listener)
        throws IOException
    {
        // Progress is based on entry count: with 4 entries the listener sees 25, 50, 75 and 100
        // percent, whatever the entry sizes.
        int progressPosition = 1;
        byte[] buf = new byte[BUFFER_CHUNK];

        ZipEntry entry = zipFile.getNextEntry();
        while (entry != null && !terminated.get()) { 
        	String name = entry.getName();
        	
        	// Entry names ending in the platform separator are treated as directories and are only
        	// created.
        	if (!name.endsWith(File.separator)) {
        		
        		File f = new File(outdir + File.separator + name);
        		checkInsideFolder(outdir, f);
        		// create the parent directories if they don't exist
        		File parentFolder = f.getParentFile();
        		parentFolder.mkdirs();
        		
        		String fullpath = outdir + File.separator + name;
        		// Writing to a .tmp name first means the final path appears only after the entry
        		// has been read to its end.
        		FileOutputStream fos = new FileOutputStream(fullpath + ".tmp"); 
        		int n;

        		try {
        			// read returns -1 at the end of the current entry, not of the archive, so this
        			// loop copies exactly one entry.
        			while ((n = zipFile.read(buf, 0, BUFFER_CHUNK)) > -1)
        				fos.write(buf, 0, n);

        		} finally {
        			fos.close();
        		}
        		
        		FileHelpers.rename(fullpath + ".tmp", fullpath);
        		
        	} else {
        		File newdir = new File(outdir + File.separator + name.substring(0, name.length() - 1)); 
        		checkInsideFolder(outdir, newdir);
        		newdir.mkdirs();
        	}
        	
        	listener.onProgress(((float)progressPosition / totalEntities) * 100f, true);
        	progressPosition++;
        	zipFile.closeEntry();
            entry = zipFile.getNextEntry();
        }
    }
    
	public void terminate() {
		terminated.set(true);
	}

	/**
	 * Both paths are made canonical, so .. segments and symbolic links are resolved before
	 * comparing. An entry such as ../x is rejected with an IOException, which ends extraction
	 * through the catch in the public extract.
	 */
	private static void checkInsideFolder(String outdir, File target) throws IOException {
		String basePath = new File(outdir + File.separator).getCanonicalPath();
		// The separator is appended so that a sibling such as /data/issue2 does not pass as inside
		// /data/issue.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
			throw new IOException(String.format("Entry '%s' is outside of the dir '%s'", target.getPath(), outdir));
	}
}
