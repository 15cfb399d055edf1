/*
 * Adapts an Iterable of strings to ElementIterable, where each string serves as its own key.
 */
package app.ui;

import app.util.ElementIterable;

import java.util.Iterator;

public final class StringIterableAdapter implements ElementIterable {
    public final Iterable items;

    public StringIterableAdapter(Iterable iterable) {
        this.items = iterable;
    }

    @Override
    public Iterator<String> iterator() {
        return this.items.iterator();
    }

    @Override
    public Object keyOf(Object str) {
        // A non-String element throws ClassCastException here.
        return (String) str;
    }
}
