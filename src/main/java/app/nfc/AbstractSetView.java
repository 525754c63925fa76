/*
 * Gives set views the Set equality contract: two sets are equal when they have the same size and
 * this view contains every element of the other. The hash comes from SetHashes, so equal views
 * hash alike.
 */
package app.nfc;

import java.util.Set;

public abstract class AbstractSetView extends BaseCollection implements Set {

    /**
     * Backing list; it is transient, so default serialization leaves it out.
     */
    public transient ImmutableList delegate;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (this != obj) {
            if (obj instanceof Set) {
                Set other = (Set) obj;
                try {
                    if (size() == other.size() && containsAll(other)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                    // Elements this set rejects make the two sets unequal.
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return SetHashes.hashCodeOf(this);
    }
}
