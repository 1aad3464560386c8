/*
 * Moves an issue's pending work forward. It tries the download queue first when opfWasLoaded is
 * true, and the build queue when the flag is false or the download reorder returns false.
 */
package net.elnolor.replica.services.commands;

import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.model.IssueKey;

public class PrioritizeIssue extends AbstractCommand {

    /**
     * Parcelled as a single byte, 1 or 0. On reading, any nonzero byte counts as true.
     */
    boolean opfWasLoaded;

    public PrioritizeIssue(Parcel in) {
        super(in);
        opfWasLoaded = in.readByte() != 0;
    }

    public PrioritizeIssue(IssueKey issueKey) {
        super(issueKey);
    }

    @Override
    public int getCommand() {
        return 17;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (opfWasLoaded ? 1 : 0));
    }

    @Override
    public void run() {
        // Short-circuit: rearrangeDownloadQueue is not called at all when opfWasLoaded is false.
        if(!opfWasLoaded || !service.rearrangeDownloadQueue(issueKey)) {
            service.rearrangeBuildQueue(issueKey);
        }
    }

    @Override
    public void onTerminate() {

    }

    public static PrioritizeIssue create(IssueKey issueKey, boolean opfWasLoaded) {
        PrioritizeIssue prioritizeIssue = new PrioritizeIssue(issueKey);
        prioritizeIssue.opfWasLoaded = opfWasLoaded;
        return prioritizeIssue;
    }

    public static final Parcelable.Creator<PrioritizeIssue> CREATOR = new Parcelable.Creator<PrioritizeIssue>() {
        @Override
        public PrioritizeIssue createFromParcel(Parcel in) {
            return new PrioritizeIssue(in);
        }

        @Override
        public PrioritizeIssue[] newArray(int size) {
            return new PrioritizeIssue[size];
        }
    };
}
