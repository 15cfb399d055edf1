/*
 * Routes focus changes to one of five editor screens, picked by the kind number given with the
 * target. Kinds 0, 1 and 4 act on focus loss: they hide the keyboard and reapply system UI,
 * dismiss the text editor, or save the project name. Kind 2 acts on focus gain by moving the
 * editor to a page whose layer type supports search. Kind 3 passes every change to ProjectOptions.
 */
package app.editor;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.core.FragmentUtils;
import app.display.ResourceHelper;
import com.dorderio.app.fragments.editor.ElementPicker;
import com.dorderio.app.fragments.editor.PullOutTextEditor;
import com.dorderio.app.fragments.editor.SimpleEditor;
import com.dorderio.app.model.LayerType;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.ProjectOptions;
import com.dorderio.app.widget.VideoOptions;
import com.dorderio.core.activity.ToolbarActivity;
import com.stripe.android.view.CardMultilineWidget;
import com.stripe.android.view.CvcEditText;

import java.util.NoSuchElementException;

/**
 * The target must match the class for its kind, or the cast throws. Any kind outside 0 to 4 does
 * nothing.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public FocusChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0:
                Fragment elementPickerFragment = (ElementPicker) this.target;
                // The steps are skipped when the fragment has no activity or its activity is
                // destroyed, so the keyboard and system UI calls only run against a live activity.
                if (!hasFocus) {
                    Activity activity = elementPickerFragment.getActivity();
                    if (activity != null && !activity.isDestroyed()) {
                        ResourceHelper.hideViewKeyboard(view);
                        // When getToolbarActivity returns null, only this toolbar step is skipped;
                        // the keyboard has already been hidden.
                        ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(elementPickerFragment);
                        if (toolbarActivity != null) {
                            UtilsKt.applySystemUiVisibility(toolbarActivity, false, false);
                        }
                    }
                }
                return;
            case 1:
                PullOutTextEditor pullOutTextEditor = (PullOutTextEditor) this.target;
                // Only a resumed editor is dismissed, so a focus loss that arrives while it is not
                // resumed is ignored.
                if (!hasFocus && pullOutTextEditor.isResumed()) {
                    pullOutTextEditor.dismiss();
                    return;
                }
                return;
            case 2:
                SimpleEditor simpleEditor = (SimpleEditor) this.target;
                // The current page number is used as a LayerType ordinal, so the editor's pages
                // must follow LayerType order; a page number outside that range throws. Focus
                // loss, or a page that already supports search, leaves the page alone.
                if (!hasFocus || LayerType.values()[simpleEditor.getCurrentPage()].getSupportsSearch()) {
                    return;
                }
                // Switch to the last layer type that supports it
                LayerType[] types = LayerType.values();
                // Example: with types A, B and C where only A and B support search, the loop
                // starts at C and selects B's ordinal. The exception below is thrown only when no
                // type supports search.
                for (int i = types.length - 1; i >= 0; i--) {
                    LayerType type = types[i];
                    if (type.getSupportsSearch()) {
                        simpleEditor.selectPage(type.ordinal());
                        return;
                    }
                }
                throw new NoSuchElementException("Array contains no element matching the predicate.");
            case 3:
                ((ProjectOptions) this.target).onNameFocusChanged(view, hasFocus);
                return;
            case 4:
                VideoOptions videoOptions = (VideoOptions) this.target;
                if (!hasFocus) {
                    // The name is saved on focus loss only; gaining focus does nothing.
                    videoOptions.saveProjectName();
                    return;
                }
                return;
        }
    }
}
