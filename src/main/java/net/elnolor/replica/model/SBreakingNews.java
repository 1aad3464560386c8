/*
 * One breaking-news item with its HTML body, metadata, image gallery and read flag, passed between
 * Android components through Parcel. writeToParcel and the private Parcel constructor must handle
 * the same fields in the same order. That order is five strings, the empty-body flag as a byte,
 * the gallery count followed by two strings per pair, then the read flag as a byte. toString uses
 * a formatter installed through addToString when one is set.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;

import net.elnolor.utils.FunctionToString;

/**
 * Model class For Breaking News
 */
public class SBreakingNews implements Parcelable {
    /**
     * Optional formatter that is not written to the parcel, so a copy restored from a parcel uses
     * the default toString.
     */
    protected FunctionToString<SBreakingNews> functionToString;
    public String html = "";
    public String title = "";
    public String date = "";
    public String friendUrl = "";
    public String commentsUrl = "";
    public boolean isBodyEmpty;
    /**
     * Each pair is written and read as two strings, first then second.
     */
    public ArrayList<Pair<String, String>> gallery = new ArrayList<Pair<String, String>>();
    public boolean hasBeenRead;

    public static final Parcelable.Creator<SBreakingNews> CREATOR = new Parcelable.Creator<SBreakingNews>() {
        public SBreakingNews createFromParcel(Parcel in) {
            return new SBreakingNews(in);
        }

        public SBreakingNews[] newArray(int size) {
            return new SBreakingNews[size];
        }
    };

    public SBreakingNews() {
    }

    /**
     * Creating ParcelableObject From Parcel
     *
     * @param in Parcel
     */
    private SBreakingNews(Parcel in) {
        this.html = in.readString();
        this.title = in.readString();
        this.date = in.readString();
        this.friendUrl = in.readString();
        this.commentsUrl = in.readString();
        // Booleans travel as bytes: 1 is true, any other value false.
        this.isBodyEmpty = in.readByte() == 1;
        // The count prefix says how many string pairs follow; a count of 0 leaves gallery empty.
        int gallerySize = in.readInt();
        for (int i = 0; i < gallerySize; i++) {
            String first = in.readString();
            String second = in.readString();
            this.gallery.add(new Pair<String, String>(first, second));
        }
        this.hasBeenRead = in.readByte() == 1;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public SBreakingNews addToString(FunctionToString<SBreakingNews> functionToString) {
        this.functionToString = functionToString;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.html);
        dest.writeString(this.title);
        dest.writeString(this.date);
        dest.writeString(this.friendUrl);
        dest.writeString(this.commentsUrl);
        dest.writeByte(this.isBodyEmpty ? (byte) 1 : (byte) 0);
        // Writing the size before the pairs lets the reader know where the gallery ends and
        // hasBeenRead begins.
        dest.writeInt(this.gallery.size());
        for (Pair<String, String> item : this.gallery) {
            dest.writeString(item.first);
            dest.writeString(item.second);
        }
        dest.writeByte(this.hasBeenRead ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        if (functionToString == null) {
            return "SBreakingNews{" +
                    "html='" + html + '\'' +
                    ", title='" + title + '\'' +
                    ", date='" + date + '\'' +
                    ", friendUrl='" + friendUrl + '\'' +
                    ", commentsUrl='" + commentsUrl + '\'' +
                    ", gallery=" + gallery +
                    '}';
        } else {
            return functionToString.run(this);
        }
    }
}
