package app.nfc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CREATOR of the framed parcels: kind 12 reads a {@link NfcRecordParcel}, kind 9 a
 * {@link StringArrayParcel}. Fields with unknown ids are skipped.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    private static int readSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int header = parcel.readInt();
        int size = readSize(parcel, header);
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = parcel.dataPosition() + size;
        NfcRecordParcel record = new NfcRecordParcel();
        StringArrayParcel array = new StringArrayParcel();
        while (parcel.dataPosition() < end) {
            int fieldHeader = parcel.readInt();
            int fieldSize = readSize(parcel, fieldHeader);
            int fieldEnd = parcel.dataPosition() + fieldSize;
            int id = fieldHeader & 0xFFFF;
            if (kind == 12) {
                switch (id) {
                    case 2: record.title = parcel.readString(); break;
                    case 3: record.url = parcel.readString(); break;
                    case 4: record.description = parcel.readString(); break;
                    case 5: record.tagId = parcel.readString(); break;
                    case 6: record.note = parcel.readString(); break;
                    case 7: record.first = new NestedParcel(); break;
                    case 8: record.second = new NestedParcel(); break;
                    default: break;
                }
            } else if (id == 2) {
                array.code = parcel.readInt();
            } else if (id == 3) {
                array.names = parcel.createStringArray();
            }
            parcel.setDataPosition(fieldEnd);
        }
        parcel.setDataPosition(end);
        return kind == 12 ? record : array;
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 12 ? new NfcRecordParcel[size] : new StringArrayParcel[size];
    }
}
