/*
 * Has an empty run and parcels only the base command fields, so running it changes nothing here.
 * Its only data is its command code and the key that create builds from an empty name and the
 * current time.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.elnolor.replica.model.IssueKey;

public class RegisterClient extends AbstractCommand {

    public RegisterClient(IssueKey issueKey) {
        super(issueKey);
    }

    /**
     * Nothing beyond the base fields is read, matching the inherited writeToParcel.
     */
    public RegisterClient(Parcel in) {
        super(in);
    }

    @Override
    public int getCommand() {
        return 14;
    }

    @Override
    public void run() {
    }

    @Override
    public void onTerminate() {

    }

    public static RegisterClient create() {
        return new RegisterClient(new IssueKey("", new Date()));
    }

    public static final Parcelable.Creator<RegisterClient> CREATOR = new Parcelable.Creator<RegisterClient>() {
        @Override
        public RegisterClient createFromParcel(Parcel in) {
            return new RegisterClient(in);
        }

        @Override
        public RegisterClient[] newArray(int size) {
            return new RegisterClient[size];
        }
    };
}
