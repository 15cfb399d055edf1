/*
 * Lists the values for one print option type and reports the choice as a "cmdPrintOptionSelected"
 * event. onCreate reads everything from the arguments: the type index, the option lists as JSON,
 * the country codes and the current selection. That state must be set before the list or title is
 * built. Entries missing from the available options are shown greyed out with a hint and ignore
 * taps. When something is already selected, an empty entry on top sends null to clear it.
 */
package app.picker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.FragmentUtils;
import app.display.ResourceHelper;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.PrintOptions.Type;
import com.dorderio.app.model.PrintOptions;
import app.util.BillingUtils;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.fragment.RecyclerListFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PrintOptionPickerFragment extends RecyclerListFragment<String> {

    /**
     * Binds one row. The empty string means the deselect row, and any other string is an option
     * value labelled through the current type.
     */
    public final class OptionViewHolder extends RecyclerListFragment<String>.BaseRecyclerViewHolder {
        public final TextView nameView;

        public OptionViewHolder(View v) {
            super(v, false, 2);
            View view = v.findViewById(R.id.tvName);
            this.nameView = (TextView) view;
        }

        @Override
        public void bindItem(int position, String item) {
            // Availability uses options, not allOptions, so a value can be listed yet disabled.
            boolean enabled = item.length() == 0 || PrintOptionPickerFragment.this.options.contains(item);
            String text;
            if (item.length() == 0) {
                text = ResourceHelper.getString(R.string.action_deselect);
            } else {
                text = PrintOptionPickerFragment.this.type.getLabel(item, PrintOptionPickerFragment.this.countryCodes);
            }
            TextView textView = this.nameView;
            // The hint names the other setting to change: paper finish when picking a paper type,
            // and paper type for any other type.
            if (!enabled) {
                text = ResourceHelper.format(R.string.s1_s2_in_brackets, new Object[]{text, ResourceHelper.getString(PrintOptionPickerFragment.this.type == PrintOptions.Type.PAPER_TYPE ? R.string.change_paper_finish : R.string.change_paper_type)});
            }
            textView.setText(text);
            this.nameView.setEnabled(enabled);
            // Both branches set the background because row holders are reused, and a disabled grey
            // row must be reset when it is bound to an enabled value.
            if (enabled) {
                View itemView = this.itemView;
                Context context = itemView.getContext();
                itemView.setBackground(ResourceHelper.getThemeDrawable(context, com.facebook.R.attr.selectableItemBackground));
                return;
            }
            BillingUtils.applyBackgroundColor(this.itemView, R.color.gray0);
        }
    }

    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();
    /**
     * The full list to show. onCreate falls back to options when no separate full list was passed.
     */
    public List<String> allOptions;
    public String countryCodes;
    /**
     * The subset that can be picked right now. Taps and the enabled state both check against it.
     */
    public List<String> options;
    public final String screenName = "Paper Option Picker";
    public String selectedOption;
    public PrintOptions.Type type;

    @Override
    public String getScreenName() {
        return this.screenName;
    }

    @Override
    public boolean isLoading() {
        // The list is built wholly from arguments, so it never reports loading and markLoaded has
        // nothing to do.
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_wrap_content_static_list;
    }

    @Override
    public int getLayoutRes(int viewType) {
        return R.layout.item_print_option;
    }

    @Override
    public RecyclerViewHolder createDefaultViewHolder(View v, int viewType) {
        return new OptionViewHolder(v);
    }

    @Override
    public List<String> getItemsCopy() {
        List itemsCopy;
        // Example: allOptions ["A","B","C"] with "A" selected gives ["","A","B","C"]. With no
        // selection the list is shown as is, with no deselect row.
        if (this.selectedOption == null) {
            itemsCopy = this.allOptions;
        } else {
            List list = this.allOptions;
            itemsCopy = kotlin.collections.CollectionsKt.toMutableList(list);
            // An empty entry on top lets the user clear the selection
            itemsCopy.add(0, "");
        }
        return itemsCopy;
    }

    @Override
    public int getTitleRes() {
        return this.type.getTitleRes();
    }

    @Override
    public void markLoaded() {
    }

    @Override
    public void onItemClick(View v, int i) {
        String option = this.items.get(i);
        // Taps on disabled rows fall through and leave the dialog open.
        if (option.length() == 0 || this.options.contains(option)) {
            if (option.length() == 0) {
                // The deselect row is posted as a null option, which the receiver can treat as
                // clearing the choice.
                option = null;
            }
            new Event("cmdPrintOptionSelected", option, 0, null, this.type, null, null, null, null, null, null).post(0L);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored index picks a PrintOptions.Type by enum order, so it must stay within
        // values().
        this.type = PrintOptions.Type.values()[FragmentUtils.getTypeIndex(this)];
        Object optionsExtra = HelpersKt.getJsonExtra(requireArguments(), "argOptions", new TypeToken<List<? extends String>>() {
        });
        this.options = (List) optionsExtra;
        List allOptionsExtra = HelpersKt.getJsonExtra(requireArguments(), "argAllOptions", new TypeToken<List<? extends String>>() {
        });
        // Without "argAllOptions", both lists are the same, so every row is enabled.
        if (allOptionsExtra == null) {
            allOptionsExtra = this.options;
        }
        this.allOptions = allOptionsExtra;
        this.countryCodes = requireArguments().getString("argCountryCodes");
        this.selectedOption = FragmentUtils.getSelectedOption(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._$_findViewCache.clear();
    }

    @Override
    public View _$_findCachedViewById(int resId) {
        Map<Integer, View> _$_findViewCache = this._$_findViewCache;
        View view = _$_findViewCache.get(Integer.valueOf(resId));
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(resId);
                if (view != null) {
                    _$_findViewCache.put(Integer.valueOf(resId), view);
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void _$_clearFindViewByIdCache() {
        this._$_findViewCache.clear();
    }
}
