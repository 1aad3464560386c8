/*
 * Identifies one page by its issue, section name and page number; the constructor validates all
 * three. equals and hashCode use only the section name and page number, so the same section and
 * page in two different issues count as equal. When parcelled, the nested IssueKey is written
 * first, then the section and number.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PageKey implements Parcelable {

    private final IssueKey issueKey;
    private final String sectionName;
    private final int pageNumber;

    public PageKey(IssueKey issueKey, String sectionName, int pageNumber) {
        if (issueKey == null) throw new RuntimeException("Issue key is null");
        if (sectionName == null) throw new RuntimeException("Section name is null");
        // Zero is accepted; only negative numbers are rejected.
        if (pageNumber < 0) throw new RuntimeException("Page number is incorrect");

        this.issueKey = issueKey;
        this.sectionName = sectionName;
        this.pageNumber = pageNumber;
    }

    public IssueKey getIssueKey() {
        return issueKey;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getPageNumberString() {
        return String.valueOf(pageNumber);
    }

    @Override
    public String toString() {
        // The issue is left out of the text, which matches equality ignoring it.
        return String.format("[Page - %s - %d]", sectionName, pageNumber);
    }

    @Override
    public boolean equals(Object o) {
        // The issue key is not compared. For example, section "A" page 3 of one issue equals
        // section "A" page 3 of any other issue.
        if (this == o) return true;
        if (!(o instanceof PageKey)) return false;

        PageKey pageKey = (PageKey) o;

        if (pageNumber != pageKey.pageNumber) return false;
        if (!sectionName.equals(pageKey.sectionName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so pages that are equal hash alike.
        int result = sectionName.hashCode();
        result = 31 * result + pageNumber;

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // IssueKey writes its name and date millis into this same parcel. The constructor below
        // must read that part first, through IssueKey.CREATOR, before the section and number.
        issueKey.writeToParcel(parcel, i);
        parcel.writeString(sectionName);
        parcel.writeInt(pageNumber);
    }

    public static final Creator<PageKey> CREATOR = new Creator<PageKey>() {
        @Override
        public PageKey createFromParcel(Parcel parcel) {
            return new PageKey(parcel);
        }

        @Override
        public PageKey[] newArray(int size) {
            return new PageKey[size];
        }
    };

    /**
     * Fields are read straight from the parcel without the null and range checks of the public
     * constructor.
     */
    private PageKey(Parcel parcel) {
        issueKey = IssueKey.CREATOR.createFromParcel(parcel);
        sectionName = parcel.readString();
        pageNumber = parcel.readInt();
    }
}
