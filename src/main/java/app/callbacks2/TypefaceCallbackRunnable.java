/*
 * Runnable that hands a stored Typeface to a stored callback when run, so the delivery can be
 * posted to run later.
 */
package app.callbacks2;

import android.graphics.Typeface;

import kotlin.jvm.functions.Function1;

public final class TypefaceCallbackRunnable implements Runnable {
    public final Function1 callback;
    public final Typeface typeface;

    public TypefaceCallbackRunnable(Function1 callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public final void run() {
        Function1 callback = this.callback;
        Typeface n1 = this.typeface;
        callback.invoke(n1);
    }
}
