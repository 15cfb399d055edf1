/*
 * Holds four margin sizes and a unit as an immutable, serializable value. @KeepName keeps each
 * field's name as written for name-based serialization.
 */
package com.dorderio.app.model;

import com.google.android.gms.common.annotation.KeepName;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Margins implements Serializable {
    @KeepName
    private final double left;

    @KeepName
    private final double top;

    @KeepName
    private final double right;

    @KeepName
    private final double bottom;

    @KeepName
    private final String unit;

    public Margins(double left, double top, double right, double bottom, String unit) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.unit = unit;
    }

    public final String getUnit() {
        return this.unit;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;

        if (other instanceof Margins) {
            // Compares the doubles with ==, so 0.0 equals -0.0 and NaN never equals itself. The
            // unit is compared null-safely.
            if (this.left == ((Margins) other).left &&
                    this.top == ((Margins) other).top &&
                    this.right == ((Margins) other).right &&
                    this.bottom == ((Margins) other).bottom &&
                    Intrinsics.areEqual(this.unit, ((Margins) other).unit))
                result = true;
            else result = false;
        } else result = false;

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the text form plus the unit. Margins(1, 2, 3, 4, "mm") hashes the string "1.0 2.0
        // 3.0 4.0 mm".
        return (this + " " + this.unit).hashCode();
    }

    @Override
    public String toString() {
        // Leaves out the unit: Margins(1, 2, 3, 4, "mm") prints as "1.0 2.0 3.0 4.0".
        return this.left + " " + this.top + " " + this.right + " " + this.bottom;
    }
}
