/*
 * Holds the mutable styling of a block of text: font variant, bold, italic, underline, font size,
 * three kinds of spacing, alignment and all-caps. Each setting can be reached both as a public
 * field and through a getter and setter pair. A new instance takes only its font and size from the
 * caller. clone copies every setting into a new instance and gives it a new FontVariant instead of
 * sharing this one's.
 */
package com.dorderio.app.model;

import app.model.FontVariant;

public final class TextSettings implements Cloneable {

    public enum Alignment {
        unknown, left, right, center, flush
    }

    public FontVariant font;

    public boolean bold;
    public boolean italic;

    public boolean underline;

    public float fontSize;
    public float lineSpacing;
    public float letterSpacing;
    public float paragraphSpacing;

    public Alignment alignment;
    public boolean allCaps;

    // Constructors /////////////////////////////////////////////////////////////

    public TextSettings(FontVariant font, float fontSize) {
        this.font = font;
        this.fontSize = fontSize;

        // Alignment is the only other field set here; bold, italic, underline, allCaps and the
        // line, letter and paragraph spacings stay at false and 0.0f.
        alignment = Alignment.left;
    }

    // Properties ///////////////////////////////////////////////////////////////

    public final Alignment getAlignment() {
        return alignment;
    }

    public final void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public final boolean getItalic() {
        return italic;
    }

    public final void setItalic(boolean italic) {
        this.italic = italic;
    }

    public final boolean getAllCaps() {
        return allCaps;
    }

    public final void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
    }

    public final FontVariant getFont() {
        return font;
    }

    public final void setFont(FontVariant font) {
        this.font = font;
    }

    public final boolean getBold() {
        return bold;
    }

    public final void setBold(boolean bold) {
        this.bold = bold;
    }

    public final float getLineSpacing() {
        return lineSpacing;
    }

    public final void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public final float getParagraphSpacing() {
        return paragraphSpacing;
    }

    public final void setParagraphSpacing(float paragraphSpacing) {
        this.paragraphSpacing = paragraphSpacing;
    }

    public final float getFontSize() {
        return fontSize;
    }

    public final void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public final boolean getUnderline() {
        return underline;
    }

    public final void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public final float getLetterSpacing() {
        return letterSpacing;
    }

    public final void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    // Methods //////////////////////////////////////////////////////////////////

    @Override
    public TextSettings clone() {
        // font must be non-null, or reading its fontFamily below throws a NullPointerException.
        FontVariant font = this.font;
        // The new FontVariant gets a clone of fontFamily, the same style and synthetic values, and
        // false as its fourth argument.
        TextSettings config = new TextSettings(new FontVariant(font.fontFamily.clone(), font.style, font.synthetic, false), fontSize);
        // The remaining settings are copied one by one; fontSize already came through the
        // constructor, and alignment overwrites the left default it set.
        config.bold = bold;
        config.italic = italic;
        config.underline = underline;
        config.lineSpacing = lineSpacing;
        config.letterSpacing = letterSpacing;
        config.paragraphSpacing = paragraphSpacing;
        config.alignment = alignment;
        config.allCaps = allCaps;

        return config;
    }
}
