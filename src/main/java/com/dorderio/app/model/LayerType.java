/*
 * Describes the layer filter tabs. Each tab has a tab test key, a list test key, a title string
 * resource, a flag for search support, and the element types it covers. ALL is given no element
 * types. ElementType.background is listed under both IMAGES and OTHER.
 */
package com.dorderio.app.model;

import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.layers;
import com.dorderio.invitations.R;

public enum LayerType {
    ALL(layers.button.all.INSTANCE, layers.layerList.all.INSTANCE, R.string.all, true),
    TEXT(layers.button.text.INSTANCE, layers.layerList.text.INSTANCE, R.string.text, true, ElementType.text, ElementType.textInsideSticker),
    IMAGES(layers.button.images.INSTANCE, layers.layerList.images.INSTANCE, R.string.images, false, ElementType.image, ElementType.background),
    OTHER(layers.button.other.INSTANCE, layers.layerList.other.INSTANCE, R.string.other, false, ElementType.video, ElementType.sticker, ElementType.logo, ElementType.icon, ElementType.shape, ElementType.background);

    private final TestKey listTestKey;
    private final TestKey tabTestKey;

    public final TestKey getListTestKey() {
        return this.listTestKey;
    }

    public final TestKey getTabTestKey() {
        return this.tabTestKey;
    }

    private final ElementType[] elementTypes;

    public final ElementType[] getElementTypes() {
        return this.elementTypes;
    }

    private final int title;

    public final int getTitle() {
        return this.title;
    }

    private final boolean supportsSearch;

    public final boolean getSupportsSearch() {
        return this.supportsSearch;
    }

    /**
     * The tab key comes before the list key here. The constants pass the button key first and the
     * layer-list key second.
     */
    LayerType(TestKey tabTestKey, TestKey listTestKey, int title, boolean supportsSearch, ElementType... elementTypes) {
        this.tabTestKey = tabTestKey;
        this.listTestKey = listTestKey;
        this.title = title;
        this.supportsSearch = supportsSearch;
        // Stores the varargs array itself, and getElementTypes returns that same array. A caller
        // that writes into it changes the constant's list for every later reader.
        this.elementTypes = elementTypes;
    }
}
