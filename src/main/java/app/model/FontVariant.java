/*
 * Pairs a font family with a style string, derives boldness and italics from that style, and
 * reports cloud-sourced fonts to analytics when they are created.
 */
package app.model;

import app.callbacks2.Analytics;
import app.util.BridgeUtils;
import com.dorderio.app.utilities.UtilsKt;

import kotlin.Pair;

public final class FontVariant implements Cloneable {
    public final FontFamily fontFamily;
    public String style;
    public final boolean synthetic;

    public FontVariant(
            final FontFamily fontFamily,
            final String style,
            final boolean synthetic,
            final boolean cloud
    ) {
        this.fontFamily = fontFamily;
        this.style = style;
        this.synthetic = synthetic;

        // The analytics event fires in the constructor, so every variant created with cloud true
        // logs one "Font used" event carrying the family name.
        if (cloud)
            Analytics.logEvent("Font used", (java.util.Map<String, String>) BridgeUtils.INSTANCE.toSingletonMap(new Pair<>("familyName", fontFamily.getFamily())));
    }

    // Bit 4 of defaults leaves synthetic false, bit 8 leaves cloud true
    public FontVariant(FontFamily fontFamily, String style, boolean synthetic, boolean cloud, int defaults) {
        this(fontFamily, style, (defaults & 4) != 0 ? false : synthetic, (defaults & 8) != 0 ? true : cloud);
    }

    public final FontFamily getFontFamily() {
        return this.fontFamily;
    }

    public final String getStyle() {
        return this.style;
    }

    public final boolean isSynthetic() {
        return this.synthetic;
    }

    /**
     * A style weight of 600 or more is bold, so 600 and 700 count and 500 does not.
     */
    public final boolean isBold() {
        return UtilsKt.getFontWeight(this.style) >= 600;
    }

    public final boolean isItalic() {
        return UtilsKt.isItalicStyle(this.style);
    }

    /**
     * Clones the family too, and passes cloud false so a copy does not log another analytics
     * event.
     */
    @Override
    public Object clone() {
        return new FontVariant(this.fontFamily.clone(), this.style, this.synthetic, false);
    }
}
