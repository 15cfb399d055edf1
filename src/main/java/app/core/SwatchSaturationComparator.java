/*
 * Compares HSL index 1 with compareValues, so sorting is ascending, least saturated first.
 * Arguments that are not Palette.Swatch throw ClassCastException.
 */
package app.core;

import androidx.palette.graphics.Palette;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders palette swatches by saturation.
 */
public final class SwatchSaturationComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((Palette.Swatch) a).getHsl()[1], ((Palette.Swatch) b).getHsl()[1]);
    }
}
