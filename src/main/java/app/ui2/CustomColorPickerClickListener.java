/*
 * Routes clicks from several controls of a CustomColorPicker through one listener class, with the
 * int given at construction choosing the action. 0 empties the hex text field, and 1 opens the
 * color editor dialog with the picker's current HSV value as its argument. Any other value sets a
 * result on the host activity and then finishes it.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.CustomColorPicker;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.view.TextInputEditText;

import app.core.FragmentUtils;
import com.dorderio.invitations.R;
import app.reflection.JavaHelpers;

import kotlin.Pair;

public final class CustomColorPickerClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; every value other than 0 and 1 falls to the default branch.
     */
    public final int type;
    public final CustomColorPicker picker;

    public CustomColorPickerClickListener(CustomColorPicker customColorPicker, int i) {
        this.type = i;
        this.picker = customColorPicker;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                int clearIndex = CustomColorPicker.NO_INDEX;
                ((TextInputEditText) this.picker.findViewCached(R.id.etHex)).setText(null);
                return;
            case 1:
                int editIndex = CustomColorPicker.NO_INDEX;
                ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this.picker);
                // Without a ToolbarActivity host the click does nothing.
                if (toolbarActivity != null) {
                    DialogScreenFragment create = DialogScreen.COLOR_EDITOR.create();
                    JavaHelpers.putArguments(create, new Pair("item", this.picker.currentHsv));
                    int barHeight = ToolbarActivity.actionBarHeight;
                    toolbarActivity.showDialog(create, false);
                    return;
                }
                return;
            default:
                int resultIndex = CustomColorPicker.NO_INDEX;
                Activity activity = this.picker.getActivity();
                if (activity != null) {
                    // -1 is Activity.RESULT_OK, and the "item" extra is the fixed int 0, not the
                    // picked color.
                    activity.setResult(-1, new Intent().putExtra("item", 0));
                }
                // The activity is fetched again with its own null check, so finish still runs when
                // setting the result was skipped.
                Activity activity2 = this.picker.getActivity();
                if (activity2 != null) {
                    activity2.finish();
                    return;
                }
                return;
        }
    }
}
