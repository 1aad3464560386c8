/*
 * Command with code 15 whose run() and onTerminate() do nothing. create() builds it for an
 * IssueKey with an empty publication name and the current date, and CREATOR restores it from a
 * Parcel using only the base fields.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.elnolor.replica.model.IssueKey;

public class CancelClient extends AbstractCommand {
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<CancelClient> CREATOR = new Parcelable.Creator<CancelClient>() {
		public CancelClient createFromParcel(Parcel in) {
			return new CancelClient(in);
		}

		public CancelClient[] newArray(int size) {
			return new CancelClient[size];
		}
	};

	public CancelClient(IssueKey key) {
		super(key);
	}

	public CancelClient(Parcel in) {
		super(in);
	}

	@Override
	public int getCommand() {
		return 15;
	}

	@Override
	public void run() {
		// do nothing
	}

	@Override
	public void onTerminate() {
		// do nothing
	}

	public static CancelClient create() {
		return new CancelClient(new IssueKey("", new Date()));
	}
}
