/*
 * Downloads one chunk of an issue to its path, reports progress for the chunk and for the whole
 * issue, and schedules a BuildPage for page chunks. If the file is already on disk, run() logs the
 * chunk as complete and queues a build only when both previews are missing. Otherwise it runs an
 * HttpGetFile synchronously. Non-page chunks are written to a ".tmp" file and renamed on success.
 * terminate() aborts the live connection and reports ENTITY_NOT_FOUND. Removing the command from
 * the stack refreshes the progress notification unless the command was terminated.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.proxy.HttpGetFile;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.utils.FileHelpers;

public class DownloadChunk extends AbstractCommand {
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<DownloadChunk> CREATOR = new Parcelable.Creator<DownloadChunk>() {
		@Override
		public DownloadChunk createFromParcel(Parcel in) {
			return new DownloadChunk(in);
		}

		@Override
		public DownloadChunk[] newArray(int size) {
			return new DownloadChunk[size];
		}
	};
	public IssueManagerService.Chunk chunk;
	/**
	 * Total number of chunks in the issue. Each chunk adds 70/numberOfChunks percent to the
	 * issue's progress.
	 */
	int numberOfChunks;
	boolean spread;
	/**
	 * Held so onTerminate() can abort it, and stays null until run() reaches the download.
	 */
	HttpGetFile connection = null;

	public DownloadChunk(IssueKey key, boolean spread) {
		super(key);
		this.spread = spread;
	}

	public DownloadChunk(Parcel in) {
		super(in);
		chunk = in.readParcelable(IssueManagerService.Chunk.class.getClassLoader());
		numberOfChunks = in.readInt();
		spread = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(chunk, flags);
		out.writeInt(numberOfChunks);
		out.writeByte((byte) (spread ? 1 : 0));
	}

	@Override
	public int getCommand() {
		return 5;
	}

	@Override
	public void run() {
		if (isTerminated()) { return; }

		if (FileHelpers.exists(chunk.path)) {
			IssueManagerService.logStartProgress(service, issueKey, chunk.name);

			int weight = 70;

			// With 10 chunks this logs 70 * 0.01 / 10 * 100 = 7 percent, which is the same share a
			// completed download adds.
			IssueManagerService.logIssueProgress(service, issueKey, chunk.name,
					weight * 0.01f / numberOfChunks * 100);
			IssueManagerService.logChunkProgress(service, issueKey, chunk.name, 100);
			// A file already on disk is reported with code 200 and success, as if it had just been
			// downloaded.
			IssueManagerService.logEndProgress(service, issueKey, chunk.name, 200, true);

			if (isTerminated()) {
				return;
			}

			String preview800Path = fileStructure.getIssuePagePreviewPath800(chunk.path);
			String preview128Path = fileStructure.getIssuePagePreviewPath128(chunk.path);
			// A build is queued only for page chunks and only when both previews are missing.
			// BuildPage itself returns early when both exist.
			if ("page".equals(chunk.type) && !FileHelpers.exists(preview800Path) && !FileHelpers.exists(preview128Path)) {
				service.runAsync(BuildPage.create(issueKey, chunk.path, chunk.spreadMode, order),
 service.buildPageMng);
			}

			return;
		}

		String targetPath = fileStructure.issueChunk(issueKey, chunk.name);

		connection = new HttpGetFile(service, chunk.url, targetPath, issueKey, true) {
			// renameFile() fills these two paths and onComplete() uses them. totalPercent keeps
			// the last progress value seen.
			String tmpPath;
			String originPath;
			float totalPercent;

			@Override
			public void onStart() {
				IssueManagerService.logStartProgress(service, issueKey, chunk.name);
			}

			@Override
			public void onProgress(float totalPercent, boolean longOperation) {
				if (longOperation) { return; }
				// Progress is logged and sent to clients only when the integer part is a multiple
				// of 20. For example, 40.7 truncates to 40 and is sent, while 41.0 is not.
				if (((int) totalPercent % 20) == 0) {
					IssueManagerService.logChunkProgress(service, issueKey, chunk.name, totalPercent);
				}
				Bundle bundle = new Bundle();
				bundle.putString("PARAM_COMMAND", chunk.path);
				if (((int) totalPercent % 20) == 0) {
					service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_CHUNK_PROGRESS,
							issueKey, bundle));
				}
				this.totalPercent = totalPercent;
			}

			@Override
			public void onComplete(HttpConnection.CallbackParam result) {
				super.onComplete(result);

				if (success) {
					// For example, with totalPercent 100 and 10 chunks this logs 100 * 0.01 * 70 /
					// 10 = 7 percent.
					IssueManagerService.logIssueProgress(context, issueKey, chunk.name,
							totalPercent * (0.01f * 70 / numberOfChunks));
					IssueManagerService.logChunkProgress(service, issueKey, chunk.name, 100);
					// Moves the ".tmp" file set up by renameFile() onto the chunk path.
					FileHelpers.rename(tmpPath, originPath);
					Bundle bundle = new Bundle();
					bundle.putString("PARAM_COMMAND", chunk.path);
					bundle.putString("PARAM_CHUNK_TYPE", chunk.type);
					bundle.putString("PARAM_CHUNK_NAME", chunk.name);
					service.addToQueue(
							SendToClients.create(DownloaderMessage.DOWNLOAD_CHUNK_COMPLETE, issueKey, bundle));
				} else {
					sendEntityNotFound();
				}
				IssueManagerService.logEndProgress(service, issueKey, chunk.name, code, success);

				logger.trace(String.format("GetFile %s Success %s", chunk.name, success));
			}

			@Override
			public String renameFile(String filepath) {
				// Only a non-page chunk whose target equals chunk.path is sent to a ".tmp" file,
				// so a partial download never sits at the real path.
				if (!"page".equals(chunk.type) && chunk.path.equals(filepath)) {
					originPath = filepath;
					tmpPath = filepath + ".tmp";
					return tmpPath;
				}

				return super.renameFile(filepath);
			}

			@Override
			public void terminate() {
				setAbort(true);
			}
		};

		// run() blocks until the download ends, so success can be read right after it.
		connection.run(); // call in sync mode

		// A page build is queued only after a download that succeeded and was not cancelled
		// meanwhile.
		if (connection.success && !isTerminated() && "page".equals(chunk.type)) {
			service.runAsync(BuildPage.create(issueKey, chunk.path, chunk.spreadMode, order),
 service.buildPageMng);
		}
	}

	@Override
	public void onTerminate() {
		// Runs only once the download has started. Clients get ENTITY_NOT_FOUND, and progress ends
		// with code 0 and failure.
		if (connection != null) {
			connection.terminate();
			sendEntityNotFound();
			IssueManagerService.logEndProgress(service, issueKey, chunk.name, 0, false);
		}
	}

	@Override
	public void onRemoveCommandFromStack() {
		super.onRemoveCommandFromStack();
		if (!isTerminated()) {
			service.addToQueue(UpdateNotification.showProgress(issueKey, true));
		}
	}

	public void sendEntityNotFound() {
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_CHUNK_NAME", chunk.name);
		bundle.putString("PARAM_COMMAND", chunk.path);
		service.addToQueue(SendToClients.create(DownloaderMessage.ENTITY_NOT_FOUND, issueKey,
bundle));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof DownloadChunk)) { return false; }

		// Two downloads are equal when they have the same chunk and the same issue key.
		return chunk.equals(((DownloadChunk) o).chunk) && issueKey.equals(((DownloadChunk) o).issueKey);
	}

	/**
	 * size becomes numberOfChunks, and the spread flag is taken from the chunk's spreadMode.
	 */
	public static DownloadChunk create(IssueKey key, IssueManagerService.Chunk chunk, int size) {
		DownloadChunk downloadChunk = new DownloadChunk(key, chunk.spreadMode);
		downloadChunk.chunk = chunk;
		downloadChunk.numberOfChunks = size;
		return downloadChunk;
	}
}
