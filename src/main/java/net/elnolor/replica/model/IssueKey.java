/*
 * Identifies an issue by publication name and issue date. Equality and hashing use both fields,
 * while ordering uses only the date. It is Parcelable, so it can travel in Android intents and
 * bundles: the name is written first and the date as epoch milliseconds.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.elnolor.utils.DateHelpers;

public class IssueKey implements Parcelable, Comparable<IssueKey> {

    private String pubName;
    private Date issDate;

    /**
     * Both fields are rejected when null here. The parcel constructor below does no such check.
     */
    public IssueKey(String pubName, Date issDate) {
        if (pubName == null) throw new RuntimeException("Publication name is null");
        if (issDate == null) throw new RuntimeException("Issue date is null");
        this.pubName = pubName;
        this.issDate = issDate;
    }

    public IssueKey(String pubName, long issDate) {
        this(pubName, new Date(issDate));
    }

    @Override
    public int hashCode() {
        // The 0 branch can only be reached by a key read from a parcel with a null name, since the
        // public constructors reject nulls.
        if (pubName == null || issDate == null) return 0;
        return pubName.hashCode() * 7 + issDate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof IssueKey && pubName.equals(((IssueKey) o).pubName)
                && issDate.equals(((IssueKey) o).issDate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null pName gives false, because String.equals(null) is false.
     */
    public boolean equals(String pName, Date date) {
        return pubName.equals(pName) && issDate.equals(date);
    }

    @Override
    public String toString() {
        // %tF prints the date as year-month-day in the default time zone, so the time of day is
        // dropped from the text.
        return String.format("[Issue - %s - %tF]", pubName, issDate);
    }

    public String getPubName() {
        return pubName;
    }

    public Date getIssDate() {
        return issDate;
    }

    public String getIssDateString() {
        return DateHelpers.dateToString(issDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must match the read order in the parcel constructor: the name string first, then the
        // date as a long of epoch milliseconds.
        parcel.writeString(pubName);
        parcel.writeLong(issDate.getTime());
    }

    public static final Parcelable.Creator<IssueKey> CREATOR = new Parcelable.Creator<IssueKey>() {
        @Override
        public IssueKey createFromParcel(Parcel parcel) {
            return new IssueKey(parcel);
        }

        @Override
        public IssueKey[] newArray(int size) {
            return new IssueKey[size];
        }
    };

    private IssueKey(Parcel parcel) {
        pubName = parcel.readString();
        issDate = new Date(parcel.readLong());
    }

    /**
     * Only dates are compared. Keys for different publications on the same date compare as 0 even
     * though equals is false, so a TreeSet keeps only one of them.
     */
    @Override
    public int compareTo(IssueKey pageKey) {
        return issDate.compareTo(pageKey.issDate);
    }
}
