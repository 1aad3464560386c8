/*
 * Downloads one file through HttpConnection and, on success, unpacks the downloaded zip into the
 * issue's folder via ZipManager, then deletes the archive. onComplete turns a server error body
 * into a negative code and sets the public code and success fields, which callers read after the
 * transfer.
 */
package net.elnolor.replica.proxy;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.FileHelpers;

public class HttpGetFile extends HttpConnection {
	public static final String PARAM_ID			= "id";			// id requested file
	public static final String PARAM_BUNDLE_ID	= "bundleId";
	public static final String PARAM_NAME		= "name";
	public static final String PARAM_MARKET		= "market";		// zone name
	public static final String PARAM_ISSUE_DATE	= "issueDate";	// issue date for issue file 
	public static final String PARAM_CHUNK		= "chunk";		// file name
	
    public int code;
    public boolean success;
    FileStructure fileStructure;
    private String name;
    private IssueKey issueKey;
    
    public ZipManager zipManager;

    public HttpGetFile(Context ctx, String url, String filename,
            IssueKey isskey, boolean autoLocateOnFinish) {

        super(ctx, url, filename, autoLocateOnFinish);
        fileStructure = FileStructure.getInstance(ctx);
        
        this.issueKey = isskey;
        this.zipManager = new ZipManager();
        // name is the chunk query parameter of the request URL and is used only in progress log
        // lines.
        name = getBuilder().build().getQueryParameter(PARAM_CHUNK);
    }
    
    @Override
    public void onProgress(CallbackParam param) {
    	onProgress(param.percent(), false);
    }
    
    @Override
    public void onComplete(CallbackParam param) {
    	// On a 500 response the body is matched against a getFileResponse error document, and its
    	// errorCode becomes a negated code; errorCode 12 gives -12. If the body does not match or
    	// the code is not a number, code stays 500.
    	if(param.code == 500) {
    		param.success = false;
    		Matcher m = Pattern.compile("<\\?xml version=\"1\\.0\" encoding=\"UTF-8\"\\?><getFileResponse><errorCode>(.*)</errorCode>.*").matcher(param.errorDesc);
    		if(m.matches()){
	        	try {
					param.code = -Integer.parseInt(m.group(1));
				} catch (NumberFormatException e) {
					logger.warn("Response parsing error: " + e.getMessage());
				}
    		}
    	}
    	
    	if(param.success) {
    		// This object is passed as the extraction listener, so unzip progress arrives at
    		// onProgress(percent, true).
    		zipManager.extract(param.filepath, fileStructure.issueFolder(issueKey), this);
        	FileHelpers.delete(param.filepath);
    	}
    	
        code	= param.code;
        // Success needs a 200, 304 or 206 code and no abort; a 500 always ends unsuccessful
        // because success was cleared above.
        success = param.success && (code == 200 || code == 304 || code == 206) && !abort;
    }
    
    public String renameFile(String path) {
    	return path;
    }
    
    public void terminate() {
    }
    
    public void onProgress(float percent, boolean unzip) {
		logger.trace(String.format("GetFile %s Progress: %.2f%% unzip %s", name, percent, unzip));
    };
}
