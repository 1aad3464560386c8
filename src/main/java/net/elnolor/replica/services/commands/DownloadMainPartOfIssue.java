/*
 * Downloads the main part of an issue, either the whole archive or only chunk "001" when chunking
 * is on, through an anonymous HttpGetFile that reports progress to clients. After the download it
 * builds the page images, saves audio records and queues a purge of older downloaded issues. run()
 * stores its outcome in a result bundle, and onRemoveCommandFromStack reads that bundle later.
 * From it, onRemoveCommandFromStack either queues a new copy of the command after 5 seconds with
 * one fewer attempt, or sends DOWNLOAD_ISSUE to clients. State that must survive a retry travels
 * through create() and the Parcel fields.
 */
package net.elnolor.replica.services.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SAudio;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.proxy.HttpGetFile;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.U;

public class DownloadMainPartOfIssue extends AbstractCommand {
	Bundle bundle;
	HttpGetFile connection = null;
	String propSpread;
	private String propTotalNumber;
	String userId;

	private boolean useChunks;
	/**
	 * Tries left, counting the current one. onRemoveCommandFromStack lowers it after a failure,
	 * and no retry is queued once it reaches 0; for example, a value of 1 leads to no retry.
	 */
	private int numberOfAttempts;
	String issueUrl;

	public DownloadMainPartOfIssue(IssueKey key, String propSpread,
								   String propTotalNumber) {
		super(key);
		this.propSpread = propSpread;
		this.propTotalNumber = propTotalNumber;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, after the superclass data,
	 * so any change must be made to both methods together.
	 */
	public DownloadMainPartOfIssue(Parcel in) {
		super(in);
		issueUrl = in.readString();
		useChunks = in.readByte() != 0;
		propSpread = in.readString();
		propTotalNumber = in.readString();
		numberOfAttempts = in.readInt();
		userId = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(issueUrl);
		dest.writeByte((byte) (useChunks ? 1 : 0));
		dest.writeString(propSpread);
		dest.writeString(propTotalNumber);
		dest.writeInt(numberOfAttempts);
		dest.writeString(userId);
	}

	public int getCommand() {
		return 3;
	}

	public void run() {
		// An existing manifest file means the issue is already unpacked, so the result is code 200
		// with success, and no pages are built and no purge runs.
		if (FileHelpers.exists(fileStructure.issueManifestFile(issueKey))) {
			bundle = new Bundle();
			bundle.putInt("DownloadIssue.CODE", 200);
			bundle.putBoolean("DownloadIssue.SUCCESS", true);
			return;
		}

		FileHelpers.createDirectories(fileStructure.issueFolder(issueKey));

		String path = fileStructure.issueFolder(issueKey);
		if(!FileHelpers.exists(path))
            FileHelpers.createDirectories(path);

		String userIdProperty = PublicationsDbHelper.getProperty(service, "USER_ID");
		String outputPath = fileStructure.issueZipFile(issueKey);
		// With chunks only chunk "001" is fetched here; LoadIssueIntoService, run further down,
		// queues the remaining chunks.
		if(useChunks) {
			outputPath = fileStructure.issueChunk(issueKey, "001");
		}
		connection = new HttpGetFile(service, issueUrl, outputPath, issueKey,
				false) {

			int unZipPercent;
			int downloadPercent;
			Bundle bundle = new Bundle();
			boolean start = true;

			@Override
			public void onStart() {
				IssueManagerService.logStartProgress(context, DownloadMainPartOfIssue.this.issueKey, "");
				DownloadMainPartOfIssue.this.service.startService(StatisticsService.writeIssueDownload(
						DownloadMainPartOfIssue.this.service, DownloadMainPartOfIssue.this.issueKey, 0L));
				logger.info("Download - start " + DownloadMainPartOfIssue.this.issueKey);
			}

			// The factors scale each phase into one combined percentage: chunked issues give
			// download 0.2 and unzip 0.1, others 0.8 and 0.2. For example, a progress of 50 while
			// downloading a whole issue adds (int)(50 * 0.8) = 40.
			public void onProgress(float progress, boolean success) {
				if(useChunks) {
					logProgress(progress, success, 0.2f, 0.1f);
				} else {
					logProgress(progress, success, 0.8f, 0.2f);
				}
			}

			// The success flag picks the phase: false updates the download share, true updates the
			// unzip share. A report goes out only when the scaled value rises, so repeated or
			// smaller values send nothing. The same bundle object is reused for every report.
			private void logProgress(float progress, boolean success,  float downloadProgress,  float unZipProgress){
				if (!success) {
					int p = (int) (progress * downloadProgress);
					if (p > downloadPercent) {
						downloadPercent = p;
						IssueManagerService.logIssueProgress(context, DownloadMainPartOfIssue.this.issueKey,
								"", downloadPercent + unZipPercent);
						DownloadMainPartOfIssue.this.service.addToQueue(UpdateNotification.showProgress(
								DownloadMainPartOfIssue.this.issueKey, false));
						bundle.putBoolean("DownloadIssue.START", start);
						bundle.putInt(
								"DownloadIssue.TOTAL_PERCENT",
								downloadPercent + unZipPercent);

						DownloadMainPartOfIssue.this.service.addToQueue(SendToClients.create(
								DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS,
								DownloadMainPartOfIssue.this.issueKey, bundle));
						// START is true only in the first progress message sent to clients.
						start = false;
					}
				} else {
					int p = (int) (progress * unZipProgress);
					if (p > unZipPercent) {
						unZipPercent = p;
						IssueManagerService.logIssueProgress(context, DownloadMainPartOfIssue.this.issueKey,
								"", downloadPercent + unZipPercent);
						DownloadMainPartOfIssue.this.service.addToQueue(UpdateNotification.showProgress(
								DownloadMainPartOfIssue.this.issueKey, false));
						bundle.putBoolean("DownloadIssue.START", start);
						bundle.putInt(
								"DownloadIssue.TOTAL_PERCENT",
								downloadPercent + unZipPercent);
						DownloadMainPartOfIssue.this.service.addToQueue(SendToClients.create(
								DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS,
								DownloadMainPartOfIssue.this.issueKey, bundle));
						start = false;
					}
				}
			}

			@Override
			public void onComplete(HttpConnection.CallbackParam param) {
				super.onComplete(param);
				IssueManagerService.logEndProgress(context, DownloadMainPartOfIssue.this.issueKey, "",
						param.code, success);
			}

			// Stops both the HTTP transfer and any unpacking in progress.
			public void terminate() {
				this.setAbort(true);
				zipManager.terminate();
			}
		};
		connection.setResume(true);
		// bundleId falls back to the app's own package name when the property returns an empty
		// string.
		connection.appendQueryParameter("id", userIdProperty)
				.appendQueryParameter(
						"bundleId",
						"".equals(PROPERTY.APP_PACKAGE_NAME.get(service,
								4)) ? service
								.getPackageName() : PROPERTY.APP_PACKAGE_NAME
								.get(service, 4))
				.appendQueryParameter("issueDate", issueKey.getIssDateString())
				.appendQueryParameter("market", U.getMarket(service).getName());
		connection.run();
		// A "file has been modified" result triggers exactly one more run. If the same code comes
		// back a second time, it goes into the result bundle like any other code.
		if (connection.code == HttpConnection.EXCEPTION_FILE_HAS_BEEN_MODIFIED) {
			connection.run();
		}
		bundle = new Bundle();
		// A transfer that reports success but leaves no manifest is treated as a failure with
		// UNKNOWN_EXCEPTION. The end of progress is logged again here because onComplete has
		// already logged it as a success.
		if (!FileHelpers.exists(fileStructure.issueManifestFile(issueKey))
				&& connection.success) {
			connection.success = false;
			bundle.putInt("DownloadIssue.CODE",
					HttpConnection.UNKNOWN_EXCEPTION);
			bundle.putBoolean("DownloadIssue.SUCCESS", connection.success);
			IssueManagerService.logEndProgress(service, issueKey, "",
					HttpConnection.UNKNOWN_EXCEPTION, connection.success);
		} else {
			bundle.putInt("DownloadIssue.CODE", connection.code);
			bundle.putBoolean("DownloadIssue.SUCCESS", connection.success);
		}

		if (!connection.success) {
			// The third argument is true only while another attempt remains, that is when
			// numberOfAttempts is not 1.
			service.addToQueue(UpdateNotification.cancelProgress(issueKey,
					-1,
					numberOfAttempts - 1 == 0 ? false : true));
			return;
		}
		SIssue issue = service.getIssue(issueKey, propSpread);

		// With chunks only the first page, which came in chunk "001", is built now.
		// LoadIssueIntoService then runs synchronously with no page paths, so it queues the other
		// chunks and does not pick a page.
		if(useChunks) {
			List<SPage> pages = new ArrayList<SPage>();
			pages.add(issue.pages.get(0));
			buildPages(issue, pages);
			IssueManagerService.CommandContext context = new IssueManagerService.CommandContext(service);
			LoadIssueIntoService commandLoad = LoadIssueIntoService.create(issueKey, propSpread, useChunks, null, null, null, null, issueUrl);
			service.run(context, commandLoad);
		} else {
			buildPages(issue, issue.pages);
			service.addToQueue(UpdateNotification.cancelProgress(issueKey,
					-1, false));
		}
        List<SAudio> allAudios = issue.getAllAudios();
        // Audio rows are written in one bulk insert, and only when the issue has any audio.
        if(!allAudios.isEmpty()){
            ArrayList<ContentValues> cv = new ArrayList<ContentValues>();
            SAudio.transform(allAudios, cv, issue);
            PublicationsDbHelper.saveBulk(service, PublicationContract.getURI(PublicationProvider.CONTENT_URI, "audio"), cv);
        }
		purgeOld();
	}

	/**
	 * The end of progress is logged with code 0 and failure only if a connection was started.
	 */
	public void onTerminate() {
		if (connection != null) {
			connection.terminate();
			IssueManagerService.logEndProgress(service, issueKey, "", 0, false);
		}
	}

	public void onRemoveCommandFromStack() {
		super.onRemoveCommandFromStack();
		// Because of short-circuit evaluation, numberOfAttempts is lowered only when the download
		// failed. Subscription errors and termination stop retries even when attempts remain.
		boolean needToPush = !bundle.getBoolean("DownloadIssue.SUCCESS")
				&& --numberOfAttempts != 0
				&& !HttpConnection.isItSubscriptionError(bundle.getInt("DownloadIssue.CODE")) && !isTerminated();
		if (needToPush) { // retry
			service.addToQueue(create(service, issueKey, issueUrl, userId, propSpread,
					propTotalNumber, useChunks, numberOfAttempts), 5 * 1000L);
		} else {
			service.addToQueue(SendToClients.create(
					DownloaderMessage.DOWNLOAD_ISSUE, issueKey,
					bundle));
		}
	}

	public void onAddCommandToStack() {
		super.onAddCommandToStack();
	}

	/**
	 * Keeps at most propTotalNumber downloaded issues, counting the current one, and queues the
	 * rest for purging. A value that is not a number purges nothing. Folder names that do not
	 * parse as dates are ignored.
	 */
	private void purgeOld() {
		int total = 0;
		try {
			total = Integer.parseInt(propTotalNumber);
		} catch (NumberFormatException e) {
			return;
		}
		List<IssueKey> fileNames = new ArrayList<IssueKey>();
        List<String> publicationIds = FileHelpers.contents(fileStructure.issuesFolder());
        for (String pubId : publicationIds) {
            List<String> issueDates = FileHelpers.contentsReverseOrder(fileStructure.getPublicationFolder(pubId));
            for (String name : issueDates) {
                Date date = DateHelpers.dateFromString(name);
                if (date == null) {
                    continue;
                }
                fileNames.add(new IssueKey(pubId, date));
            }
        }
		// Keys are sorted in the reverse of IssueKey's natural order, and issues earlier in that
		// order are kept.
		Collections.sort(fileNames, Collections.reverseOrder());
		ArrayList<Bundle> toPurge = new ArrayList<Bundle>(fileNames.size());

		// The decrement reserves one slot for the current issue. Worked example: total 3 becomes
		// 2, so the first two other downloaded issues leave it at 1 and then 0, and the third and
		// every later one are purged.
		total--;
		for (IssueKey name : fileNames) {
			if (!name.equals(issueKey) && RSSManager.isIssueDownloaded(service, name)) {
				if (total-- <= 0) {
					Bundle b = new Bundle();
					b.putParcelable("ISSUE_KEY", name);
					toPurge.add(b);
				}
			}
		}

		if (!toPurge.isEmpty()) {
			service.addToQueue(PurgeIssue.purgeIssue(toPurge));
		}
	}

	private void buildPages(SIssue issue, List<SPage> pages) {
		for (SPage page : pages)
			service.runAsync(
					BuildPage.create(issueKey, page.filePath, issue.spreadMode, -1L),
					service.buildPageMng);
	}

	/**
	 * Two commands are equal when their issue keys match, whatever their URL, attempts or chunk
	 * mode.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DownloadMainPartOfIssue))
			return false;
		DownloadMainPartOfIssue other = (DownloadMainPartOfIssue) o;
		return this.issueKey.equals(other.issueKey);
	}

	/**
	 * Sets the fields the constructor leaves out. onRemoveCommandFromStack also uses it to build
	 * the retry copy.
	 */
	public static DownloadMainPartOfIssue create(Context context, IssueKey key,
										  String issueUrl, String userId, String propSpread,
										  String propTotalNumber, boolean useChunks, int numberOfAttempts) {
		DownloadMainPartOfIssue command = new DownloadMainPartOfIssue(key, propSpread,
				propTotalNumber);
		command.issueUrl = issueUrl;
		command.useChunks = useChunks;

		command.numberOfAttempts = numberOfAttempts;
		command.userId = userId;
		return command;
	}

	public static final Parcelable.Creator<DownloadMainPartOfIssue> CREATOR = new Parcelable.Creator<DownloadMainPartOfIssue>() {
		public DownloadMainPartOfIssue createFromParcel(Parcel in) {
			return new DownloadMainPartOfIssue(in);
		}

		public DownloadMainPartOfIssue[] newArray(int size) {
			return new DownloadMainPartOfIssue[size];
		}
	};
}
