/*
 * Parcelable that holds an int code and a string array. writeToParcel emits them as fields 2 and 3
 * inside one object, and CREATOR is a ParcelCreator built with 9.
 */
package app.nfc;

import android.os.Parcel;
import android.os.Parcelable;
import parcels.AbstractParcelable;

public final class StringArrayParcel extends AbstractParcelable {
    public static final Parcelable.Creator<StringArrayParcel> CREATOR = new ParcelCreator(9);
    public String[] names;
    public int code;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start value returned here must be passed to finishObject. Everything written in
        // between forms the object's body.
        int start = ParcelWriter.beginObject(dest, 20293);
        int codeInt = this.code;
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(codeInt);
        // Field 3 follows field 2 in the order written.
        ParcelWriter.writeStringArray(dest, 3, this.names);
        ParcelWriter.finishObject(dest, start);
    }
}
