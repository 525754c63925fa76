/*
 * Parcelable NFC record made of five strings and two nested parcels. writeToParcel writes them as
 * numbered fields 2 to 8 inside one object header, and Android uses CREATOR to rebuild instances.
 */
package app.nfc;

import android.os.Parcel;
import android.os.Parcelable;
import parcels.AbstractParcelable;

public final class NfcRecordParcel extends AbstractParcelable {
    public static final Parcelable.Creator<NfcRecordParcel> CREATOR = new ParcelCreator(12);
    public String description;
    public NestedParcel first;
    public String note;
    public String url;

    @Override // parcels.AbstractParcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header value from beginObject must reach finishObject so the object's extent can be
        // closed. The field numbers used here are the layout any reader relies on.
        int header = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 2, title);
        String str = url;
        ParcelWriter.writeString(parcel, 3, str);
        ParcelWriter.writeString(parcel, 4, description);
        ParcelWriter.writeString(parcel, 5, tagId);
        ParcelWriter.writeString(parcel, 6, note);
        ParcelWriter.writeParcelable(parcel, 7, first, flags);
        ParcelWriter.writeParcelable(parcel, 8, second, flags);
        ParcelWriter.finishObject(parcel, header);
    }
    public String tagId;
    public NestedParcel second;
    public String title;
}
