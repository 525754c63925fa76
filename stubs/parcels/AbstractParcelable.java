// Stand-in for play-services' AbstractSafeParcelable (AAR only).
package parcels;

import android.os.Parcelable;

public abstract class AbstractParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
