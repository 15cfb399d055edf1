/*
 * Compares Palette swatches by pixel population through ColorUtils.compareInts, passing the second
 * swatch's count first.
 */
package app.ui;

import androidx.palette.graphics.Palette;

import app.reflection.ColorUtils;

import java.util.Comparator;

// Orders swatches by population, largest first
public final class SwatchPopulationComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ColorUtils.compareInts(((Palette.Swatch) obj2).getPopulation(), ((Palette.Swatch) obj).getPopulation());
    }
}
