/*
 * Makes a LinkedList able to travel in an Android Parcel. writeToParcel writes the elements with
 * Parcel.writeList, and CREATOR rebuilds a fresh list through the private constructor, which reads
 * them back in order using this class's loader.
 */
package net.elnolor.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.LinkedList;

/**
 * This class has a Parcelable implementation for lists.
 */
@SuppressWarnings({
        "JavaDoc", "unchecked"
})
public class ParcelableLinkedList<Type> extends LinkedList<Type> implements Parcelable {

    public static final Parcelable.Creator<ParcelableLinkedList> CREATOR = new Parcelable.Creator<ParcelableLinkedList>() {
        @Override
        public ParcelableLinkedList createFromParcel(Parcel in) {
            return new ParcelableLinkedList(in);
        }

        @Override
        public ParcelableLinkedList[] newArray(int size) {
            return new ParcelableLinkedList[size];
        }
    };

    public ParcelableLinkedList() {
    }

    public ParcelableLinkedList(Collection<? extends Type> collection) {
        super(collection);
    }

    private ParcelableLinkedList(Parcel in) {
        // Elements are read back unchecked, so the generic type is not enforced when the list is
        // rebuilt.
        in.readList(this, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
