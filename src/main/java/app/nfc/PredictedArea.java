/*
 * Axis-aligned box in normalized [0, 1] coordinates. Its area is non-zero only when isValid
 * accepts the box, and equality and hashing use the exact bit patterns of the four coordinates.
 */
package app.nfc;

public final class PredictedArea {
    public final float xMin;
    public final float yMin;
    public final float xMax;
    public final float yMax;

    public PredictedArea(float xMin, float yMin, float xMax, float yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    /** Returns the area of this predicted area.  If not valid, returns 0. */
    public final float area() {
        if (isValid()) {
            // For example, (0.1, 0.2, 0.5, 0.6) gives a width of 0.4 times a height of 0.4, about
            // 0.16.
            float width = xMax - xMin;
            return (yMax - yMin) * width;
        }
        return 0.0F;
    }

    /** Returns {@code true} if the box lies within [0, 1] on both axes with each minimum below its maximum. */
    public final boolean isValid() {
        // Edges may touch 0 or 1, but a zero-width or zero-height box fails. Any NaN coordinate
        // also fails, because every comparison with NaN is false.
        return 0 <= xMin
                && xMin < xMax
                && xMax <= 1
                && 0 <= yMin
                && yMin < yMax
                && yMax <= 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PredictedArea) {
            PredictedArea other = (PredictedArea) obj;
            // Bitwise comparison treats 0.0 and -0.0 as different coordinates and NaN as equal to
            // itself, consistent with hashCode.
            if (Float.floatToIntBits(xMin) == Float.floatToIntBits(other.xMin)
                    && Float.floatToIntBits(yMin) == Float.floatToIntBits(other.yMin)
                    && Float.floatToIntBits(xMax) == Float.floatToIntBits(other.xMax)
                    && Float.floatToIntBits(yMax) == Float.floatToIntBits(other.yMax)
                    && Float.floatToIntBits(0.0F) == Float.floatToIntBits(0.0F)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((((Float.floatToIntBits(xMin) ^ 0xf4243) * 1000003 ^ Float.floatToIntBits(yMin)) * 1000003
                ^ Float.floatToIntBits(xMax)) * 1000003 ^ Float.floatToIntBits(yMax)) * 1000003
                ^ Float.floatToIntBits(0.0F);
    }

    @Override
    public final String toString() {
        // confidenceScore is printed as fixed text 0.0; the class holds no such field.
        return "PredictedArea{xMin=" + xMin + ", yMin=" + yMin + ", xMax=" + xMax + ", yMax=" + yMax
                + ", confidenceScore=0.0}";
    }
}
