/*
 * Value pairing a target number with a card uid, with equality and hashing over both, so the same
 * uid under another target is a different card.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.jvm.internal.Intrinsics;

public final class CardRef {
    public final int target;
    public final String uid;

    public CardRef(int i, String str) {
        // A null uid fails here with Kotlin's null-parameter exception, which lets hashCode call
        // uid.hashCode without a null check.
        Intrinsics.checkNotNullParameter(str, "uid");
        this.target = i;
        this.uid = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CardRef)) {
            return false;
        }
        CardRef cardRef = (CardRef) obj;
        if (this.target != cardRef.target) {
            return false;
        }
        return Intrinsics.areEqual(this.uid, cardRef.uid);
    }

    @Override
    public final int hashCode() {
        // Example: target 2 and uid "A" give 65 + 2 * 31 = 127.
        return this.uid.hashCode() + (Integer.hashCode(this.target) * 31);
    }

    @Override
    public final String toString() {
        return "Card(target=" + this.target + ", uid=" + this.uid + ")";
    }
}
