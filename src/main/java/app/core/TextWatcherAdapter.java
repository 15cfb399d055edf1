/*
 * Adapts TextWatcher to three optional function callbacks. Each platform method passes its
 * arguments unchanged to its matching function, and a null function makes that event a no-op. The
 * constructor takes them in the order the platform fires them: before, on, after.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class TextWatcherAdapter implements TextWatcher {
    public final Function1<Editable, Unit> afterTextListener;
    public final Function4<CharSequence, Integer, Integer, Integer, Unit> beforeTextListener;
    public final Function4<CharSequence, Integer, Integer, Integer, Unit> onTextListener;

    /**
     * Edits made to s inside the listener fire this watcher again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Function1<Editable, Unit> listener = this.afterTextListener;
        if (listener != null) {
            listener.invoke(s);
        }

    }

    /**
     * Typing one character at the end of "abc" gives start 3, count 0, after 1: zero characters
     * from index 3 are about to be replaced by one.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Function4<CharSequence, Integer, Integer, Integer, Unit> listener = this.beforeTextListener;
        if (listener != null) {
            listener.invoke(s, start, count, after);
        }

    }

    /**
     * For the same keystroke this passes 3, 0, 1 as start, before, count.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Function4<CharSequence, Integer, Integer, Integer, Unit> listener = this.onTextListener;
        if (listener != null) {
            listener.invoke(s, start, before, count);
        }

    }

    public TextWatcherAdapter(Function4<? super CharSequence, ? super Integer, ? super Integer, ? super Integer, Unit> beforeTextListener, Function4<? super CharSequence, ? super Integer, ? super Integer, ? super Integer, Unit> onTextListener, Function1<? super Editable, Unit> afterTextListener) {
        this.beforeTextListener = (Function4<CharSequence, Integer, Integer, Integer, Unit>) beforeTextListener;
        this.onTextListener = (Function4<CharSequence, Integer, Integer, Integer, Unit>) onTextListener;
        this.afterTextListener = (Function1<Editable, Unit>) afterTextListener;
    }
}
