/*
 * Keeps a field in a recycler row in step with its item. Gaining focus clears a zero in a scale or
 * zoom field so typing starts fresh. Losing focus writes the trimmed text back through the action
 * callback. The holder's valid position picks the item from the fragment's items list, and nothing
 * is sent when the holder has no valid position.
 */
package app.listeners2;

import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import app.display.ResourceHelper;

import com.dorderio.app.fragments.library.BrandKitElements;
import com.dorderio.app.widget.EditTextWithOnBack;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.fragment.RecyclerListFragment;
import com.dorderio.core.util.HelpersKt;

public final class EditTextFocusListener implements View.OnFocusChangeListener {
    public final EditTextWithOnBack $et;
    public final boolean $isScaleOrZoom;
    public final RecyclerListFragment.ViewHolder $this_doOnChange;
    public final Function2 $action;
    public final BrandKitElements this$0;

    /**
     * $isScaleOrZoom marks a numeric field that gets the zero handling; the other values are held
     * to run the action.
     */
    public EditTextFocusListener(EditTextWithOnBack $et, boolean $isScaleOrZoom, RecyclerListFragment.ViewHolder $this_doOnChange, Function2 function2, BrandKitElements fragment) {
        this.$et = $et;
        this.$isScaleOrZoom = $isScaleOrZoom;
        this.$this_doOnChange = $this_doOnChange;
        this.$action = function2;
        this.this$0 = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        EditText editText = this.$et;
        boolean isScaleOrZoom = this.$isScaleOrZoom;
        RecyclerViewHolder $this_doOnChange = this.$this_doOnChange;
        Function2 action = this.$action;
        RecyclerListFragment this$0 = this.this$0;

        Intrinsics.checkNotNullParameter(editText, "$et");
        Intrinsics.checkNotNullParameter($this_doOnChange, "$this_doOnChange");
        Intrinsics.checkNotNullParameter(action, "$action");
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        String text = HelpersKt.getTrimmedText(editText);

        if (focused) {
            // Both a plain "0" and the zero that ResourceHelper.formatInt produces count as zero,
            // so either form is cleared.
            if (isScaleOrZoom && (Intrinsics.areEqual(text, "0") || Intrinsics.areEqual(text, ResourceHelper.formatInt(0)))) {
                editText.setText("");
            }
            return;
        }

        // an emptied numeric field falls back to zero
        boolean isZoom = isScaleOrZoom && text.length() == 0;
        if (isZoom) {
            editText.setText(ResourceHelper.formatInt(0));
        }

        // Example: a zoom field that is emptied and then left shows formatInt(0), and the action
        // receives that value; an empty non-numeric field passes "" unchanged.
        Number validPosition = $this_doOnChange.getValidPosition();
        if (validPosition != null) {
            int position = validPosition.intValue();
            action.invoke(this$0.items.get(position), isZoom ? ResourceHelper.formatInt(0) : text);
        }
    }
}
