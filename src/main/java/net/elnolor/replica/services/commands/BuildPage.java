/*
 * Renders the 800 and 128 preview images for a downloaded page file at path. It writes each image
 * to a ".tmp" sibling first and then renames it into place. Adding the command to the stack
 * notifies clients with PAGE_IS_ADD_TO_BUILD_QUEUE. run() skips the work when both previews
 * already exist or the source page is missing, and it sends PAGE_IS_BUILD only after preview
 * creation returns without an exception. Build instances through create(), which sets path and
 * order.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;

import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.FileHelpers;

public class BuildPage extends AbstractCommand {

	public static final String TMP_POSTFIX = ".tmp";
	public String path;
	/**
	 * Passed to the preview creator and stored in the Parcel as one byte, 1 for true and 0 for
	 * false.
	 */
	boolean spread;

	public BuildPage(IssueKey key, boolean spread) {
		super(key);
		this.spread = spread;
	}

	public BuildPage(Parcel in) {
		super(in);
		path = in.readString();
		spread = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(path);
		out.writeByte((byte) (spread ? 1 : 0));
	}

	@Override
	public void onAddCommandToStack() {
		super.onAddCommandToStack();
		Bundle bundle = new Bundle();
		// Clients receive the page path under the PARAM_COMMAND key.
		bundle.putString("PARAM_COMMAND", path);
		service.addToQueue(SendToClients.create(DownloaderMessage.PAGE_IS_ADD_TO_BUILD_QUEUE, issueKey, bundle));
	}

	@Override
	public int getCommand() {
		return 8;
	}

	@Override
	public void run() {
		if (isTerminated()) { return; }
		IssueKey key = issueKey;
		String preview800Path = fileStructure.getIssuePagePreviewPath800(path);
		String preview128Path = fileStructure.getIssuePagePreviewPath128(path);
		// Both previews must exist to skip the page. If only one exists, both are rendered, and
		// rename() keeps the existing file.
		if (FileHelpers.exists(preview800Path) && FileHelpers.exists(preview128Path)) {
			logger.warn(String.format("Preview %s and %s exist", preview800Path, preview128Path));
			return;
		}
		if (!FileHelpers.exists(path)) {
			logger.warn(String.format("Page %s doesn't exist", path));
			return;
		}
		try {
			long start = System.currentTimeMillis();
			logger.debug("The beginning of page preview creation " + path + " from " + key.toString());
			createPreview(preview800Path, preview128Path);
			service.addToQueue(SendToClients.create(DownloaderMessage.PAGE_IS_BUILD, issueKey, null));
			logger.debug("The end of page preview creation " + path + " time mls " + String.valueOf((System.currentTimeMillis() - start)));
		} catch (Exception e) {
			logger.warn("Exception while creation page preview " + path + " from " +
					key.toString(), e);
		}
	}

	private void createPreview(String preview800Path, String preview128Path) {
		// For example, "p1.800.png" is rendered to "p1.800.png.tmp" first.
		String tmp800Path = preview800Path + TMP_POSTFIX;
		String tmp128Path = preview128Path + TMP_POSTFIX;

		try {
			IssuePagePreviewCreator.create(service.getPdfAdapter(), path, tmp800Path, tmp128Path,
 service.getImageCache(), spread);
		} finally {
			File file800 = new File(tmp800Path);
			File file128 = new File(tmp128Path);

			rename(file800, new File(preview800Path));
			rename(file128, new File(preview128Path));

			FileHelpers.deleteFile(file800);
			FileHelpers.deleteFile(file128);
		}
	}

	private void rename(File f, File newPath) {
		// Never overwrites a preview that already exists. In that case the temp file stays put and
		// is deleted by the caller.
		if (f.exists() && !newPath.exists()) {
			f.renameTo(newPath);
		}
	}

	@Override
	public void onTerminate() {}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof BuildPage)) { return false; }

		BuildPage command = (BuildPage) o;

		// Two builds are equal when they have the same page path, whatever their key, order or
		// spread flag.
		return path.equals(command.path);

	}

	public static BuildPage create(IssueKey key, String path, boolean spread, long order) {
		BuildPage buildPage = new BuildPage(key, spread);
		buildPage.path = path;
		buildPage.order = order;
		return buildPage;
	}
}
