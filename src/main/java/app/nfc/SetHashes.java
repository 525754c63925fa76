package app.nfc;

import java.util.Set;

public final class SetHashes {
    private SetHashes() {
    }

    /**
     * The java.util.Set hash: the sum of the elements' hash codes, a null element counting 0.
     */
    public static int hashCodeOf(Set set) {
        int hash = 0;
        for (Object element : set) {
            hash += element != null ? element.hashCode() : 0;
        }
        return hash;
    }
}
