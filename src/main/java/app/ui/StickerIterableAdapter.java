/*
 * Adapts an Iterable of DrawableSticker.StickerItem to ElementIterable, iterating the wrapped
 * items and using each item's key field as its key.
 */
package app.ui;

import app.util.ElementIterable;
import com.dorderio.app.widget.stickerView.DrawableSticker;

import java.util.Iterator;

public final class StickerIterableAdapter implements ElementIterable {
    public final Iterable items;

    public StickerIterableAdapter(Iterable iterable) {
        this.items = iterable;
    }

    @Override
    public Iterator<DrawableSticker.StickerItem> iterator() {
        return this.items.iterator();
    }

    @Override
    public Object keyOf(Object stickerItem) {
        // The cast is unchecked, so every element must be a StickerItem.
        return ((DrawableSticker.StickerItem) stickerItem).key;
    }
}
