/*
 * Base class for queued work items that act on one issue, keep a row in the provider's
 * command_stack table, and can be passed through a Parcel. The service supplies its context
 * through set(), which must run before run(), onAddCommandToStack() or onRemoveCommandFromStack(),
 * because those methods use service and contentResolver. Adding a command to the stack inserts its
 * row and keeps the returned Uri in id, and removing it deletes that row again. terminate() sets a
 * flag that subclasses check in run() and then lets each subclass react through onTerminate().
 */
package net.elnolor.replica.services.commands;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCommand implements Runnable, Parcelable {
	public static final String ISSUE_KEY = "ISSUE_KEY";

	protected static Logger logger = LoggerFactory.getLogger(S.log.issueManagerService);
	public Uri id;
	public IssueKey issueKey;
	/**
	 * Stays -1 until a subclass factory assigns a position, and is carried through the Parcel.
	 */
	public long order = -1;
	public IssueManagerService service;
	public FileStructure fileStructure;
	public ContentResolver contentResolver;

	/**
	 * Atomic, so a terminate() call from one thread is seen by isTerminated() checks inside run()
	 * on another.
	 */
	AtomicBoolean terminated = new AtomicBoolean(false);

	public AbstractCommand(IssueKey key) {
		issueKey = key;
	}

	/**
	 * Reads issueKey, order and id in the same order writeToParcel writes them, and subclasses
	 * append their own fields after these.
	 */
	public AbstractCommand(Parcel in) {
		issueKey = in.readParcelable(IssueKey.class.getClassLoader());
		order = in.readLong();
		id = in.readParcelable(Uri.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(issueKey, flags);
		out.writeLong(order);
		out.writeParcelable(id, flags);
	}

	public void set(IssueManagerService.CommandContext context) {
		service = context.service;
		fileStructure = FileStructure.getInstance(service);
		contentResolver = service.getContentResolver();
	}

	/**
	 * The flag is set before onTerminate() runs, so subclass cleanup already sees isTerminated()
	 * as true.
	 */
	public void terminate() {
		terminated.set(true);
		onTerminate();
	}

	public abstract void onTerminate();

	public boolean isTerminated() {
		return terminated.get();
	}

	public void onAddCommandToStack() {
		// A command restored from a Parcel already carries its id, so it is not inserted a second
		// time.
		if (id == null) {
			id = insert(this);
		}
	}

	public void onRemoveCommandFromStack() {
		delete(id);
	}

	public abstract int getCommand();

	/**
	 * Stores the publication name, the issue date as epoch milliseconds and the numeric command
	 * code, and skips the first two when the key is null. Returns the Uri of the new row.
	 */
	public Uri insert(AbstractCommand command) {
		IssueKey key = command.issueKey;
		int cmd = command.getCommand();

		ContentValues cv = new ContentValues();
		if (key != null) {
			cv.put("pub_name", key.getPubName());
			cv.put("issue_date", key.getIssDate().getTime());
		}
		cv.put("command", cmd);

		return contentResolver.insert(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"), cv);
	}

	public void delete(Uri id) {
		ContentValues cv = new ContentValues();
		long idLong = ContentUris.parseId(id);
		cv.put("_id", idLong);
		// Only the selection argument decides which row is removed.
		contentResolver.delete(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"),
				"_id =? ", new String[] { String.valueOf(idLong) });
	}

	@Override
	public String toString() {
		return "Command{" + "command=" + getCommand() + ", issueKey=" + issueKey + ", order=" + order + '}';
	}

	@Override
	public boolean equals(Object o) {
		// Equality falls back to identity here, and subclasses override it to compare their own
		// fields.
		return super.equals(o);
	}
}
