/*
 * Four render sizes, each tied to a quality value from 60 to 95.
 */
package com.dorderio.app.utilities;

public enum RenderSize {

    TINY(60) {},

    SMALL(75) {},

    MEDIUM(80) {},

    LARGE(95) {};

    private final int quality;

    RenderSize(int quality) {
        this.quality = quality;
    }

}
