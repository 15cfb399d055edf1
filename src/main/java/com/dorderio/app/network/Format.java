/*
 * Lists the output file formats. Each has a download format string, three quality strings and
 * flags for image, video and project-share support, and getLabel finds its display name in
 * AppConfig.formatNames.
 */
package com.dorderio.app.network;

import com.dorderio.core.util.HelpersKt;

import app.callbacks2.AppConfig;

public enum Format {
    /**
     * Quality strings depend on the kind and run high, good, default: JPG gives 100, 95, 85; PDF
     * gives print, web, web; MP4 gives 3, 2, 1.
     */
    JPG("jpeg", "100", "95", "85", true, false, true),
    PNG("png", "100", "100", "100", true, false, true),
    PDF("pdf", "print", "web", "web", false, false, true),
    /**
     * DOC uses the same pdf format and qualities as PDF and differs only in not supporting project
     * share.
     */
    DOC("pdf", "print", "web", "web", false, false, false),
    MP4("mp4", "3", "2", "1", false, true, true);


    public final String getDefaultQuality() {
        return defaultQuality;
    }


    public final String getDownloadFormat() {
        return downloadFormat;
    }


    public final String getGoodQuality() {
        return goodQuality;
    }


    public final String getHighQuality() {
        return highQuality;
    }


    public final boolean isImage() {
        return image;
    }


    public final String getLabel() {
        // getValue throws NoSuchElementException when formatNames has no entry for the key
        // HelpersKt.toLowerCaseName gives for this constant.
        return (String) kotlin.collections.MapsKt.getValue(AppConfig.formatNames, HelpersKt.toLowerCaseName(this));
    }


    public final boolean isProjectShareSupported() {
        return supportsProjectShare;
    }


    public final boolean isVideo() {
        return video;
    }





    private final String downloadFormat;
    private final String highQuality;
    private final String goodQuality;
    private final String defaultQuality;
    private final boolean image;
    private final boolean video;
    private final boolean supportsProjectShare;

    Format(String downloadFormat, String highQuality, String goodQuality, String defaultQuality, boolean image, boolean video, boolean supportsProjectShare) {
        this.downloadFormat = downloadFormat;
        this.highQuality = highQuality;
        this.goodQuality = goodQuality;
        this.defaultQuality = defaultQuality;
        this.image = image;
        this.video = video;
        this.supportsProjectShare = supportsProjectShare;
    }




}
