/*
 * An immutable snapshot of a thumbnail's horizontal and vertical flips, rotation and opacity, with
 * helpers that compare a flip against it or undo its rotation or opacity on a value.
 */
package app.model;

import com.google.android.gms.common.annotation.KeepName;

import kotlin.jvm.internal.Intrinsics;

public final class ThumbState {
    /**
     * KeepName keeps these field names from being renamed by code shrinking.
     */
    @KeepName
    private final boolean flippedHorizontally;
    @KeepName
    private final boolean flippedVertically;
    @KeepName
    private final float rotation;
    @KeepName
    private final float opacity;

    public ThumbState(boolean flippedHorizontally, boolean flippedVertically, float rotation, float opacity) {
        this.flippedHorizontally = flippedHorizontally;
        this.flippedVertically = flippedVertically;
        this.rotation = rotation;
        this.opacity = opacity;
    }

    /**
     * Divides by the stored opacity; 0.5 at opacity 0.5 gives 1.0. Opacity 0 gives an infinite or
     * NaN float rather than an exception.
     */
    public final float divideByOpacity(float value) {
        return value / this.opacity;
    }

    /**
     * True when the given flip differs from the stored one.
     */
    public final boolean differsHorizontally(boolean flipped) {
        return this.flippedHorizontally != flipped;
    }

    public final boolean differsVertically(boolean flipped) {
        return this.flippedVertically != flipped;
    }

    /**
     * Removes the stored rotation; 90 with a stored 30 gives 60.
     */
    public final float subtractRotation(float value) {
        return value - this.rotation;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("ThumbState(flippedHorizontally=")
                .append(this.flippedHorizontally).append(", flippedVertically=")
                .append(this.flippedVertically).append(", rotation=").append(this.rotation).append(", opacity=")
                .append(this.opacity).append(')').toString();
    }

    /**
     * Uses floatToIntBits for both floats, matching equals, which compares boxed Float values.
     */
    @Override
    public int hashCode() {
        int result = this.flippedHorizontally ? 1 : 0;
        result = result * 31 + (this.flippedVertically ? 1 : 0);
        result = result * 31 + Float.floatToIntBits(this.rotation);
        return result * 31 + Float.floatToIntBits(this.opacity);
    }

    /**
     * Boxed Float equality treats NaN as equal to NaN and 0.0 as different from -0.0, the same way
     * floatToIntBits does in hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ThumbState) {
                ThumbState state = (ThumbState) other;
                if (this.flippedHorizontally == state.flippedHorizontally && this.flippedVertically == state.flippedVertically
                        && Intrinsics.areEqual(Float.valueOf(this.rotation), Float.valueOf(state.rotation))
                        && Intrinsics.areEqual(Float.valueOf(this.opacity), Float.valueOf(state.opacity))) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
