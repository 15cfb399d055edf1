/*
 * An edit text that reports the back key to a listener before the input method handles it. The
 * listener gets the field itself and its trimmed text, so callers learn of back presses together
 * with the text entered so far.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.TextInputEditText;

public final class EditTextWithOnBack extends TextInputEditText
{
    public OnEditTextImeBackListener imeBackListener;

    public EditTextWithOnBack(Context context)
    {
        super(context);
    }

    public EditTextWithOnBack(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextWithOnBack(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Only the release of back is reported, so one press calls the listener once rather than
        // on both down and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Read once into a local so the null check and the call use the same listener.
            OnEditTextImeBackListener listener = imeBackListener;
            if (listener != null)
                listener.onImeBack(this, HelpersKt.getTrimmedText(this));
        }

        // The event goes to dispatchKeyEvent whether or not a listener ran, and its result becomes
        // this method's result.
        return dispatchKeyEvent(event);
    }

    public final void setOnEditTextImeBackListener(OnEditTextImeBackListener listener)
    {
        imeBackListener = listener;
    }

    public interface OnEditTextImeBackListener
    {
        void onImeBack(EditTextWithOnBack editText, String text);
    }
}
