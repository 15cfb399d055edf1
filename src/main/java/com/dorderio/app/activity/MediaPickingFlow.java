package com.dorderio.app.activity;

/**
 * Each constant's flags pass through a mask in the constructor, so the first two arguments are not
 * the final values.
 */
public enum MediaPickingFlow {
    LIBRARY_IMAGE(false, false, 3),
    LIBRARY_BACKGROUND(false, false, 3),
    LIBRARY_LOGO(false, false, 3),
    LIBRARY_ICON(false, false, 3),
    EDITOR_IMAGE(false, false, 3),
    EDITOR_BACKGROUND(false, false, 3),
    CONVERT_IMAGE(false, false, 3),
    LIBRARY_VIDEO(true, false, 2),
    VIDEO(true, false, 2),
    EDITOR_VIDEO(true, false, 2),
    AUDIO(false, true, 1),
    EDITOR_AUDIO(false, true, 1),
    LIBRARY_IMAGE_FOR_VIDEO(false, false, 3),
    IMAGE_FOR_VIDEO(false, false, 3),
    EDITOR_IMAGE_FOR_VIDEO(false, false, 3);

    private final boolean isAudio;
    private final boolean isVideo;

    // Set bits in the mask leave the matching flag at its default, false
    MediaPickingFlow(boolean isVideo, boolean isAudio, int mask) {
        // Example: LIBRARY_VIDEO has mask 2 (0b10). Bit 0x01 is clear, so isVideo stays true. Bit
        // 0x02 is set, so isAudio is false, though it was false already.
        this.isVideo = (mask & 0x01) != 0 ? false : isVideo;
        this.isAudio = (mask & 0x02) != 0 ? false : isAudio;
    }
    
    public final boolean isAudio() {
        return isAudio;
    }
    
    public final boolean isVideo() {
        return isVideo;
    }

    /** Whether the media is picked for the editor, as by the EDITOR_* flows. */
    public final boolean isEditor() {
        return name().startsWith("EDITOR_");
    }
}
