/*
 * Downloads one URL into a local file on the thread that calls run, optionally sending a POST
 * body, resuming a partial file with a Range header, or skipping an unchanged file with
 * If-Modified-Since. Callers configure an instance through the setters and then call run. run
 * first calls onStartInternal, which reads or resets a journal file holding the server's
 * Last-Modified time. It then connects, writes the new time to the journal through
 * onConnectInternal, and streams the body in 128 KiB chunks, calling onProgress after each chunk.
 * The resulting CallbackParam passes through onCompleteInternal, which may restore a .old backup
 * or unzip the file, and then reaches onComplete, the ICallback and the Handler, in that order.
 */
package net.elnolor.replica;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.ZipHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnection implements Runnable {
	/**
	 * Query parameter added by the four-argument constructor unless noAddBuild is true, and always
	 * added by setUrl.
	 */
	private static final String PARAM_BUILD_NUMBER = "appBuildNumber";
	/**
	 * Suffix of the backup copy that onStartInternal makes when reuse is set and
	 * onCompleteInternal later restores or deletes.
	 */
	private static final String OLD = ".old";
	
	// Priorities
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_LOW = 2;
	
	// Subscription status
	public static final int CHECK_SUBSCRIPTION = -1;
	public static final int DATE_IS_NOT_IN_RANGE = -2;
	public static final int CHECK_RENEWAL_SUBSCRIPTION = -5;
	public static final int MPP_EMPTY_LIST = -6;
	public static final int MPP_INTERNAL_ERROR = -7;
	
	public static final int RSS_TIMEOUT = -3;
	/**
	 * Result code run sets when abort is seen after the read loop; success is then false.
	 */
	public static final int DOWNLOAD_CANCELED = 0;
	public static final int DOWNLOAD_ERROR = -1000;
	
	/**
	 * Set when a 206 resume answer carries a Last-Modified different from the journaled one; the
	 * catch keeps this code, and onCompleteInternal then deletes the partial file and the journal
	 * so the next run fetches the whole file.
	 */
	public static final int EXCEPTION_FILE_HAS_BEEN_MODIFIED = -1002;
	public static final int UNKNOWN_EXCEPTION = -1001;

	/* you can use ICallback or Handler to receive callback messages */
	public interface ICallback {
		/**
		 * result of file downloading
		 * @param cnn required for access from callback to network info
		 * @param param supplied information about result 
		 */
		public void onComplete(HttpConnection cnn, CallbackParam param);
	}
	
	/**
	 * Inner class, so each instance belongs to an HttpConnection; onCompleteInternal may still
	 * change success after run has built it.
	 */
	public class CallbackParam {
		public boolean success;
		public int code;
		public String filepath;
		public int totalBytes;
		public int recvdBytes;
		/** used for requests receiving response in body */
		public String response;
		/** this field should contain only errors text */
		public String errorDesc;
		
		public CallbackParam(boolean success, int code, String filepath, int totalBytes, int recvdBytes, String response, String errorDesc) {
			this.success = success;
			this.code = code;
			this.filepath = filepath;
			this.totalBytes = totalBytes;
			this.recvdBytes = recvdBytes;
			this.response = response;
			this.errorDesc = errorDesc;
		}

		public float percent() {
			// Example: 512 of 2048 bytes gives 25.0; an unknown length (-1) or zero gives 0.
			return totalBytes > 0 ? recvdBytes * 100.0F / totalBytes : 0;
		}
		
		public int getSuccess() {
			// Feeds Message.arg1 in run, where 1 means success.
			return success ? 1 : 0;
		}
	}
	
	protected final Context context;
	/**
	 * Only the constructor sets this, so isUrlTheSame compares against the constructor URL even
	 * after setUrl.
	 */
	private String url;
	private final String filePath;
	protected Logger logger = LoggerFactory.getLogger(S.log.httpConnMng);
	private boolean trace = false;
	private Uri.Builder builder = new Uri.Builder();
	private ICallback callback;
	private Handler handler;
	private int whatAnswer;
	private boolean reuse;
	private boolean passRange;
	private boolean checkIfModifiedSince;
	private boolean resume;
	private String secretUrlParams = "";
	/**
	 * Journaled server time. A nonzero value makes applyAttributes send Range or
	 * If-Modified-Since, and run replaces it with the server's Last-Modified before it is
	 * journaled again.
	 */
	private long clientLastTimeModified = 0;
	private byte[] body;
	private Map<String, String> requestProperties = null;
	private boolean writeToResponse = false;
	private String unzipFolder = null;
	private int priority = PRIORITY_LOW;
	/**
	 * Volatile because setAbort may be called from another thread while run reads it between
	 * chunks.
	 */
	protected volatile boolean abort;
	
	public HttpConnection(Context context, String url, String filePath) {
		this(context, url, filePath, false);
	}
	
	public HttpConnection(Context context, String url, String filePath, boolean noAddBuild) {
		this.context = context;
		this.url = url;
		this.filePath = filePath;
		// Replaces the empty builder from the field initializer; later appendQueryParameter calls
		// add to this one.
		builder = Uri.parse(url).buildUpon();
		
		if(!noAddBuild) {
			builder.appendQueryParameter(PARAM_BUILD_NUMBER, String.valueOf(MetaDataManager.getInstance(context).getAppVersionWithBranch()));
		}
	}
	
	public void setUrl(String url) {
		// Starts a fresh builder, so parameters added earlier are dropped.
		builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter(PARAM_BUILD_NUMBER, String.valueOf(MetaDataManager.getInstance(context).getAppVersionWithBranch()));
	}
	
	public HttpConnection appendQueryParameter(String name, String value) {
		// A null value is skipped rather than added.
		if(value == null) {
			return this;
		}
		builder.appendQueryParameter(name, value);
		return this;
	}
	
	public void run() {
		CallbackParam result;
		String url = builder.build().toString();
		String filepath = filePath;
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		// One 128 KiB buffer, reused for every read in the loop.
		final byte data[] = new byte[1024*128];
		long total = -1, lastModified = 0;
		int totalSize = -1;
		int downloadSize = 0;
		int code = DOWNLOAD_ERROR;
		boolean success = true;
		String errorDesc = null;
		String response = null;
		
		long tbegin = System.currentTimeMillis();
		String fpart = filepath;
		boolean isRange = false;
		File fexist = null;
		
		// Must run before applyAttributes, because it sets clientLastTimeModified and may delete
		// the target file, whose length becomes the Range offset.
		onStartInternal();
		onStart();
		
		try {
			fexist = new File(fpart);
			// secretUrlParams is appended verbatim, with no separator added, and only to this
			// first request; the logged url never contains it.
			connection = (HttpURLConnection) new URL(url + this.secretUrlParams).openConnection();
			applyAttributes(connection, fexist);
			
			logger.trace("Url={}", url);
			
			if(body != null) {
				// Enabling output makes HttpURLConnection send POST, and writing the body sends
				// the request, so this branch does no redirect check.
				connection.setDoOutput(true);
				OutputStream out = new BufferedOutputStream(connection.getOutputStream());
				out.write(body);
				out.close();
				logger.trace("Method=POST");
				logger.trace("Out={}", body);
			} else {
				logger.trace("Method=GET");
				connection.connect();
				
				// A Location header is followed once by hand; the new connection is only opened
				// here, and getResponseCode below opens it.
				String redirectUrl = connection.getHeaderField("Location");
				if(redirectUrl != null) {
					logger.debug("Redirection found when connected to url=" + url);
					connection.disconnect();
					
					url = redirectUrl;
					connection = (HttpURLConnection) new URL(url).openConnection();
					applyAttributes(connection, fexist);
				}
			}
			
			code = connection.getResponseCode();
			logger.info("Request code {} time {} ms method {} URL {}", code, (System.currentTimeMillis()-tbegin), connection.getRequestMethod(), url);
			logger.debug("Request info: Content-Length: {}; Last-Modified: {}; local file last modified: {}",
					connection.getContentLength(), DateHelpers.timeToString(connection.getLastModified()), DateHelpers.timeToString(this.clientLastTimeModified));
			
			// Any 2xx code, such as 200 or 206, enters this branch.
			if (code / 100 == HttpURLConnection.HTTP_OK / 100) {
				totalSize = connection.getContentLength();
				lastModified = connection.getLastModified();

				// Accepts a resumed answer only when Range could have been sent.
				if (passRange && clientLastTimeModified != 0 && code == HttpURLConnection.HTTP_PARTIAL) {
					// remote file has changed since the partial download
					if(clientLastTimeModified != lastModified)
					{
						code = EXCEPTION_FILE_HAS_BEEN_MODIFIED;
						throw new Exception();
					}
					
					isRange = true;
					
					// Example: a 300-byte partial file with Content-Length 700 gives totalSize
					// 1000, and progress starts at 300.
					totalSize += fexist.length();
					downloadSize = (int) fexist.length();
				}

				// The server time must be stored before onConnectInternal journals it, so an
				// interrupted download still leaves a usable journal for resume.
				clientLastTimeModified = lastModified;
				onConnectInternal();
				input = new BufferedInputStream(connection.getInputStream());
				
				// Appends to the partial file when resuming; otherwise it truncates.
				output = new BufferedOutputStream(new FileOutputStream(fpart, isRange));
				
				ByteArrayOutputStream resp = null;
				if (writeToResponse) {
					resp = new ByteArrayOutputStream();
				}
				
				// abort is checked before each read, so cancelling takes effect after the current
				// chunk at most.
				while (!abort && (total = input.read(data)) != -1) {
					downloadSize += total;
					output.write(data, 0, (int) total);                               
					if (writeToResponse) {
						resp.write(data, 0, (int) total);
					}
					
					onProgress(new CallbackParam(true, code, null, totalSize, downloadSize, null, null));
				}
				output.flush();
				if (abort) {
					// download was cancelled by the caller
					success = false;
					code = DOWNLOAD_CANCELED;
				}
				// The bytes are decoded with the platform default charset.
				response = writeToResponse ? resp.toString() : null;
			} else if (code == HttpURLConnection.HTTP_NOT_MODIFIED
		            || (code == 416 && connection.getContentLength() == 0)) {
				// 416 = requested range not satisfiable, i.e. nothing left to receive
				// file is not modified - exit
			} else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				// A 500 answer has its error body copied into errorDesc; the file is left
				// untouched.
				final byte[] buf = new byte[1024];
				input = new BufferedInputStream(connection.getErrorStream());
				ByteArrayOutputStream resp = new ByteArrayOutputStream();
				int length;
				while ((length = input.read(buf)) != -1) {
					resp.write(buf, 0, length);
				}
				errorDesc = resp.toString();
				success = false;
				logger.error("Http response> " + errorDesc);
			} else if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception();
			}
		} catch (Exception ex) {
            logger.error("HttpConnection exception: URL " + url + " MSG " + ex.getMessage(), ex);
			success = false;
			// Every exception becomes UNKNOWN_EXCEPTION except the modified-file case thrown
			// above.
			code = code == EXCEPTION_FILE_HAS_BEEN_MODIFIED ? code : UNKNOWN_EXCEPTION;
		} finally {
			if (input != null) { 
				try {
					input.close();
				} catch (Exception ex2) {
					logger.error("error closing input stream", ex2);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception ex2) {
					logger.error("error closing output stream", ex2);
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception ex2) {
					logger.error("error closing connection", ex2);
				}
			}
	
			// lastModified is nonzero only after a 2xx answer, so the file's timestamp copies the
			// server's only then.
			if (success && code != HttpURLConnection.HTTP_NOT_MODIFIED && lastModified != 0) {
				fexist.setLastModified(lastModified);
			}
			result = new CallbackParam(success, code, filepath, totalSize, downloadSize, response, errorDesc);
			// onCompleteInternal runs first, so onComplete, the callback and the handler see any
			// success value it changed after unzipping.
			onCompleteInternal(result);
			onComplete(result);
			if(callback != null) {
				callback.onComplete(this, result);
			}
			if(handler != null) {
				// The message carries what=whatAnswer, arg1=1 or 0 for success, and arg2=the
				// result code.
				handler.sendMessage(handler.obtainMessage(whatAnswer, result.getSuccess(), result.code));
			}
		}
	}
	
	private void applyAttributes(HttpURLConnection connection, File fexist) {
		// Applied again to the redirected connection, so custom headers survive the hop.
		if (requestProperties != null) {
			for (String propName : requestProperties.keySet()) {
				connection.setRequestProperty(propName, requestProperties.get(propName));
			}
		}
		// Example: a 300-byte partial file gives "bytes=300-". URLs containing "redirect=true"
		// fall through to If-Modified-Since instead.
		if (passRange && clientLastTimeModified != 0 && !connection.getURL().toString().contains("redirect=true")) {
			String range = "bytes=" + fexist.length() + "-";
            connection.setRequestProperty("Range", range);
            logger.debug("Set Range:" + range);
        } else if (clientLastTimeModified != 0) {
            connection.setIfModifiedSince(clientLastTimeModified);
        }
	}
	
	private void onStartInternal() {
		// Reset so that a value from an earlier run on this instance never leaks into the next
		// one.
		this.clientLastTimeModified = 0;
		
		String journalPath = FileStructure.getJournalFilePath(getFilePath());
		// Resume path: the partial file, any .old copy and the journal are all left as they are.
		if (resume && FileHelpers.exists(journalPath)) {
			this.clientLastTimeModified = getLastTimeModified(journalPath);
			if (this.clientLastTimeModified != 0 && FileHelpers.exists(getFilePath())) {
				logger.trace("Resume download: try it...");
			}
			return;
		}
		
		// Stays 0 unless checkIfModifiedSince is set, which means a plain full GET with no
		// conditional header.
		long lastModified = 0;
		try {
			if(reuse && FileHelpers.exists(getFilePath())) {
				FileHelpers.copy(getFilePath(), getFilePath() + OLD);
			}
			if(checkIfModifiedSince) {
				if(FileHelpers.exists(journalPath)) {
					lastModified = getLastTimeModified(journalPath);
				} else {
					lastModified = 0;
				}
			}
			// The target is deleted before every non-resume request, so after a 304 the .old copy
			// is the only content left.
			FileHelpers.delete(getFilePath());
			File journal = new File(journalPath);
			File dir = journal.getParentFile();
			if(!dir.exists()) {
				FileHelpers.createDirectories(dir.getAbsolutePath());
			}
			// The new journal is empty until onConnectInternal writes the server time.
			journal.createNewFile();
		} catch(Exception ex) {
			logger.error("Error creating file " + journalPath, ex);
		} finally {
			// Assigned in finally, so a failure while copying or creating files still leaves a
			// defined value.
			this.clientLastTimeModified = lastModified;
		}
	}

	private long getLastTimeModified(String journal) {
		String lastModified = FileHelpers.readUtf8(journal);
		try {
			// Any text that Long.parseLong rejects, such as a freshly created journal, yields 0,
			// which means no conditional header.
			return Long.parseLong(lastModified);
		} catch (Exception ex) {
			logger.warn("Parsing last modified ({}) error ({})", lastModified, ex.getMessage());
			return 0;
		}
	}

	public void onConnectInternal() {
		// Called once after a 2xx answer and before the body is read.
		FileHelpers.writeUtf8(FileStructure.getJournalFilePath(getFilePath()), String.valueOf(this.clientLastTimeModified));
	}

	public void onCompleteInternal(CallbackParam result) {
		String fpart = getFilePath();
		String modifiedTimeFile = FileStructure.getJournalFilePath(fpart);

		if (result.code == EXCEPTION_FILE_HAS_BEEN_MODIFIED) {
			logger.debug("Resume download: local file is too old, reload it whole...");
			FileHelpers.delete(fpart);
			FileHelpers.delete(modifiedTimeFile);
		}
		// Any code other than 200 and 206, including 304, restores the .old backup. For 304 this
		// matters: onStartInternal already deleted the file, so the backup is the only copy of the
		// unchanged content.
		if(result.code != HttpURLConnection.HTTP_OK && result.code != HttpURLConnection.HTTP_PARTIAL && reuse) {
			FileHelpers.delete(fpart);
			FileHelpers.copy(fpart + OLD, fpart);
		} else {
			FileHelpers.delete(fpart + OLD);
		}
		
		if(unzipFolder != null) {
			logger.debug("Received {} bytes for unzip", result.recvdBytes);
			// Only a full 200 download is extracted, into a folder that is emptied first.
			if(result.success && result.code == HttpURLConnection.HTTP_OK && new File(fpart).exists()) {
				// fresh archive received - extract it into a clean folder
				FileHelpers.delete(unzipFolder);
				result.success = ZipHelpers.extract(fpart, unzipFolder);
			} else {
				// no fresh archive - maybe already extracted earlier
				result.success = new File(unzipFolder).exists() ? true : false;
			}
		}
	}

	/* some callback empty functions */
	public void onStart() {
	}
	/**
	 * Called on the running thread after every chunk; filepath is null in these updates.
	 */
	public void onProgress(CallbackParam result) {
	}
	public void onComplete(CallbackParam result) {
	}

	/* common functions */
	public void putRequestProperty(String key, String value) {
		// Created on first use; a repeated key replaces the earlier value.
		if(requestProperties == null) {
			requestProperties = new HashMap<String, String>(1);
		}
		requestProperties.put(key, value);
	}
	
	public void setAbort(boolean abort) {
		// Takes effect at the next check in run's read loop.
		this.abort = abort;
	}
	
	public boolean isUrlTheSame(String testedUrl) {
		return url.equals(testedUrl);
	}
	
	public Uri.Builder getBuilder() {
		// This is the live builder, so parameters added through it go into the next run's URL.
		return builder;
	}

	public String getFilePath() {
		return filePath;
	}
	public void setCallback(ICallback callback) {
		this.callback = callback;
	}
	public void setHandler(Handler handler, int whatAnswer) {
		this.handler = handler;
		this.whatAnswer = whatAnswer;
	}
	public void setPassRange(boolean passRange) {
		// Range is sent only when the journal holds a nonzero time.
		this.passRange = passRange;
	}
	public void setWriteToResponse(boolean writeToResponse) {
		// Keeps a second in-memory copy of the body and returns it as CallbackParam.response.
		this.writeToResponse = writeToResponse;
	}
	/* For reuse .old file in case of unsuccessful download */
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}
	public void setCheckIfModifiedSince() {
		this.checkIfModifiedSince = true;
		// reuse is forced on because onStartInternal deletes the file before asking, and a 304
		// then needs the .old copy restored.
		this.reuse = true;
	}
	/* resume param does turn on passRange */
	public void setResume(boolean resume) {
		this.resume = resume;
		// passRange is set to true even by setResume(false).
		this.passRange = true;
	}
	public void setBody(String body) {
		// A null string is ignored and keeps any earlier body, while setBody(byte[]) with null
		// clears it and returns to GET.
		if(body != null) {
			this.body = body.getBytes(Charset.forName("UTF-8"));
		}
	}
	public void setBody(byte[] body) {
		this.body = body;
	}
	public void setUnzipFolder(String folder) {
		// Turns on the extraction step in onCompleteInternal, and that step then decides
		// result.success.
		unzipFolder = folder;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setSecretUrlParams(String secretParams) {
		this.secretUrlParams = secretParams;
	}
	public static boolean isItSubscriptionError(int errorId) {
		boolean isItSubscriptionError = false;
		// Example: -2 returns true, while RSS_TIMEOUT (-3) falls to the default case and returns
		// false.
		switch (errorId) {
		case CHECK_SUBSCRIPTION:
		case DATE_IS_NOT_IN_RANGE:
		case CHECK_RENEWAL_SUBSCRIPTION:
		case MPP_EMPTY_LIST:
		case MPP_INTERNAL_ERROR:
			isItSubscriptionError = true;
			break;
		default:
			isItSubscriptionError = false;
			break;
		}
		return isItSubscriptionError;
	}

}
