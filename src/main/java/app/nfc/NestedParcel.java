package app.nfc;

import android.os.Parcel;
import parcels.AbstractParcelable;

/** A nested parcel of {@link NfcRecordParcel}; it carries no fields of its own. */
public final class NestedParcel extends AbstractParcelable {
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter.finishObject(parcel, ParcelWriter.beginObject(parcel, 20293));
    }
}
