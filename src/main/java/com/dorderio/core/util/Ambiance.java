/*
 * Picks a colour for one of four light/dark and muted/vibrant moods from a Palette. pickColor
 * first chooses a swatch, either by the choice rank or, above rank 3, by sorting all swatches with
 * SwatchSaturationComparator. It then drops near-grey swatches for vibrant moods. Last, it clamps
 * the lightness of the swatch's HSL copy so light moods come out bright and dark moods come out
 * dim. It returns null when no swatch survives.
 */
package com.dorderio.core.util;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import app.core.SwatchSaturationComparator;

import java.util.Arrays;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public enum Ambiance {
    LIGHT_MUTED(true, false),
    LIGHT_VIBRANT(true, true),
    DARK_MUTED(false, false),
    DARK_VIBRANT(false, true);

    public static final Companion Companion = new Companion();

    /**
     * Light moods raise lightness to at least this value; it is a floor, so it is larger than
     * MAX_LIGHTNESS.
     */
    private static final float MIN_LIGHTNESS = 0.7f;
    /**
     * Dark moods lower lightness to at most this value.
     */
    private static final float MAX_LIGHTNESS = 0.4f;
    /**
     * Highest choice served by the fixed swatch ladder; any larger choice falls through to the
     * sorted-swatch branch.
     */
    private static final int CHOICES = 3;

    private final boolean light;
    private final boolean saturated;

    Ambiance(boolean light, boolean saturated) {
        this.light = light;
        this.saturated = saturated;
    }

    /**
     * Choice 1 or lower gives the mood's own swatch, 2 the medium one of the same family, and 3
     * the opposite lightness. For example, DARK_VIBRANT with choice 3 asks for the light vibrant
     * swatch, and any of these may be null.
     */
    public final Integer pickColor(Palette palette, int choice) {
        final Palette.Swatch swatch;

        if (choice <= CHOICES) {
            switch (this) {
                case LIGHT_MUTED -> {
                    if (choice < 2) {
                        swatch = palette.getLightMutedSwatch();
                    } else if (choice == 2) {
                        swatch = palette.getMutedSwatch();
                    } else {
                        swatch = palette.getDarkMutedSwatch();
                    }
                }
                case LIGHT_VIBRANT -> {
                    if (choice < 2) {
                        swatch = palette.getLightVibrantSwatch();
                    } else if (choice == 2) {
                        swatch = palette.getVibrantSwatch();
                    } else {
                        swatch = palette.getDarkVibrantSwatch();
                    }
                }
                case DARK_MUTED -> {
                    if (choice < 2) {
                        swatch = palette.getDarkMutedSwatch();
                    } else if (choice == 2) {
                        swatch = palette.getMutedSwatch();
                    } else {
                        swatch = palette.getLightMutedSwatch();
                    }
                }
                case DARK_VIBRANT -> {
                    if (choice < 2) {
                        swatch = palette.getDarkVibrantSwatch();
                    } else if (choice == 2) {
                        swatch = palette.getVibrantSwatch();
                    } else {
                        swatch = palette.getLightVibrantSwatch();
                    }
                }
                default -> throw new NoWhenBranchMatchedException();
            }
        } else {
            // An empty swatch list leaves nothing to sort, so the result becomes null.
            if (!palette.getSwatches().isEmpty()) {
                List<Palette.Swatch> sortedSwatches = CollectionsKt.sortedWith(palette.getSwatches(), new SwatchSaturationComparator());
                // Saturated moods take the last element of the sorted list and muted moods take
                // the first.
                swatch = sortedSwatches.get(saturated ? sortedSwatches.size() - 1 : 0);
            } else {
                swatch = null;
            }
        }

        // Saturated ambiances reject near-grey swatches
        final Palette.Swatch filteredSwatch = swatch != null
                && (!saturated || Math.abs(Color.red(swatch.getRgb()) - Color.green(swatch.getRgb())) > 15 || Math.abs(Color.green(swatch.getRgb()) - Color.blue(swatch.getRgb())) > 15 || Math.abs(Color.blue(swatch.getRgb()) - Color.red(swatch.getRgb())) > 15) ?
                swatch :
                null;

        // A swatch passes the filter only when it is non-null and, for saturated moods, some pair
        // of its RGB channels differs by more than 15. For example, RGB (120,128,125) has
        // differences 8, 3 and 5, so it is rejected.
        if (filteredSwatch != null) {
            // Works on a copy so that wrapping the hue and clamping the lightness leave the
            // swatch's own array unchanged.
            final float[] hsl = Arrays.copyOf(filteredSwatch.getHsl(), filteredSwatch.getHsl().length);
            // Brings a negative hue into range, for example -30 becomes 330.
            while (hsl[0] < 0f)
                hsl[0] += 360f;

            // For example, a light mood given lightness 0.5 is raised to 0.7, and a dark mood
            // given 0.6 is lowered to 0.4.
            if (light && hsl[2] < MIN_LIGHTNESS)
                hsl[2] = MIN_LIGHTNESS;
            else if (!light && hsl[2] > MAX_LIGHTNESS)
                hsl[2] = MAX_LIGHTNESS;

            return ColorUtils.HSLToColor(hsl);
        }

        return null;
    }



    public static final class Companion {
        private Companion() {
        }

    }
}
