package app.ui;

import androidx.palette.graphics.Palette;

import java.util.List;

/**
 * Palette filter that skips one excluded color, opaque white, opaque black and colors already in
 * the list.
 */
public final class SwatchColorFilter implements Palette.Filter {
    public final int excludedColor;
    public final List colors;

    public SwatchColorFilter(int excludedColor, List colors) {
        this.excludedColor = excludedColor;
        this.colors = colors;
    }

    // Rejects the excluded color, pure white, pure black and colors already in the list
    @Override
    public final boolean isAllowed(int rgb, float[] hsl) {
        int i = this.excludedColor;
        List colors = this.colors;
        // -1 is 0xFFFFFFFF and -16777216 is 0xFF000000. contains matches boxed Integers only.
        return rgb != i && rgb != -1 && rgb != -16777216 && !colors.contains(Integer.valueOf(rgb));
    }
}
