/*
 * One shared instance posts a cmdExpandPullOutPicker event each time a view it is set on gains
 * focus; losing focus does nothing.
 */
package app.editor;

import android.view.View;

import app.callbacks2.Analytics;

public final class ExpandPickerFocusListener implements View.OnFocusChangeListener {
    public static final ExpandPickerFocusListener instance = new ExpandPickerFocusListener();

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            new com.dorderio.app.model.Event("cmdExpandPullOutPicker").post(0L);
        }
    }
}
