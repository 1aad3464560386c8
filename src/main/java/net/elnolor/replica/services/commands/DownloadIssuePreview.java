/*
 * Downloads an issue's preview image from url into the issue folder and derives a 128-size
 * thumbnail from it. If the preview file is already present, run() only notifies clients with
 * DOWNLOAD_ISSUE_PREVIEW. A null url is logged and the command stops. On a successful download the
 * thumbnail is written to a ".tmp" path and renamed, and clients are notified. A failed download
 * deletes the target file.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.FileHelpers;

public class DownloadIssuePreview extends AbstractCommand {
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<DownloadIssuePreview> CREATOR = new
			Parcelable.Creator<DownloadIssuePreview>() {
				public DownloadIssuePreview createFromParcel(Parcel in) {
					return new DownloadIssuePreview(in);
				}

				public DownloadIssuePreview[] newArray(int size) {
					return new DownloadIssuePreview[size];
				}
			};
	/**
	 * Set by create() and carried through the Parcel.
	 */
	String url;

	public DownloadIssuePreview(IssueKey key) {
		super(key);
	}

	public DownloadIssuePreview(Parcel in) {
		super(in);
		url = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(url);
	}

	@Override
	public int getCommand() {
		return 19;
	}

	@Override
	public void run() {
		if (FileHelpers.exists(fileStructure.getIssuePreviewFile(issueKey))) {
			service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW, issueKey, null));
			return;
		}

		if (url == null) {
			logger.warn("Issue {} preview url can't be null", issueKey);
			return;
		}

		HttpConnection connection = new HttpConnection(service, url,
				fileStructure.getIssuePreviewFile(issueKey)) {
			@Override
			public void onStart() {
				// Creates the issue folder before the connection writes the file into it.
				FileHelpers.createDirectories(fileStructure.issueFolder(issueKey));
			}

			@Override
			public void onComplete(CallbackParam result) {
				logger.info(
						"Downloading Issue Preview ({}) Preview Complete: \"{}\" \"{}\"", issueKey, result.success, result.code);
				if (result.success) {
					String tmpFilepath = null;
					try {
						// The thumbnail path is derived from the downloaded file. The finally
						// block removes the temp file if rendering or renaming left it behind.
						String outputFilepath = fileStructure.getIssuePreviewPath128(result.filepath);
						tmpFilepath = outputFilepath + ".tmp";
						IssuePagePreviewCreator.createIssuePreview(result.filepath,
								tmpFilepath);
						FileHelpers.rename(tmpFilepath, outputFilepath);
					} catch (Exception ex) {
						logger.warn("Can't create preview", ex);
					} finally {
						if (tmpFilepath != null) {
							FileHelpers.delete(tmpFilepath);
						}
					}
					// Clients are notified even when the thumbnail could not be created, because
					// that exception is only logged.
					service.addToQueue(
							SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW, issueKey, null));
				} else {
					// Removing the failed file keeps a later run's exists check from treating the
					// preview as done.
					FileHelpers.delete(result.filepath);
				}
			}
		};
		connection.run();
	}

	@Override
	public void onTerminate() {
		// do nothing
	}

	@Override
	public String toString() {
		return "DownloadIssuePreview{" +
				"url='" + url + '\'' + "} " + super.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof DownloadIssuePreview)) { return false; }

		DownloadIssuePreview command = (DownloadIssuePreview) o;

		return issueKey.equals(command.issueKey) &&
				!(url != null ? !url.equals(command.url) : command.url != null);

	}

	@Override
	public int hashCode() {
		int result = issueKey.hashCode();
		// Matches equals(): 31 times the key's hash, plus the url's hash or 0 when the url is
		// null.
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}

	public static DownloadIssuePreview create(IssueKey key, String url) {
		DownloadIssuePreview downloadIssuePreview = new DownloadIssuePreview(key);
		downloadIssuePreview.url = url;
		return downloadIssuePreview;
	}
}
