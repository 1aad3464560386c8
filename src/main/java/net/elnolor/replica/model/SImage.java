/*
 * One image reference read from an XML element in either of two formats, and carried between
 * components through Parcel. The element constructor picks the format from urlPrefix. The Parcel
 * constructor and writeToParcel must keep the same id, src, alt order.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

public class SImage implements Parcelable {
    public static final String TAG_NAME = "image";

    public static final String ATTR_SRC = "src";
    public static final String ATTR_ALT = "alt";
    public static final String ATTR_ID = "id";
    // Chunks format
    public static final String ATTR_FILENAME = "filename";
    public static final String ATTR_CAPTION = "caption";
    public String id;
    public String src;
    public String alt;

    public static final Parcelable.Creator<SImage> CREATOR = new Parcelable.Creator<SImage>() {
        public SImage createFromParcel(Parcel x) {
            return new SImage(x);
        }

        public SImage[] newArray(int y) {
            return new SImage[y];
        }
    };

    public SImage(Element e, String urlPrefix) {
        id = e.getAttribute(ATTR_ID);
        // A null prefix selects the plain format, where src and alt are taken from the element as
        // written.
        if (urlPrefix == null){
            src = e.getAttribute(ATTR_SRC);
            alt = e.getAttribute(ATTR_ALT);
        }
        else {
            //Chunks format
            src = urlPrefix + "/stories/" + e.getAttribute(ATTR_FILENAME);
            alt = e.getAttribute(ATTR_CAPTION);
        }
    }

    private SImage(Parcel in) {
        // The read order mirrors writeToParcel: id, src, alt.
        id = in.readString();
        src = in.readString();
        alt = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel x, int flag) {
        x.writeString(id);
        x.writeString(src);
        x.writeString(alt);
    }
}
