/*
 * Shows a list of option items in a sheet dialog on top of RecyclerListFragment. The screen layout
 * and the row layout switch to grid versions when getSpanCount is above 1, and
 * DialogOptionViewHolder binds each row. initContent fills the title from getTitleText, then
 * getTitleRes, and hides it when neither is set. View lookups go through findCachedView, which
 * keeps its own id-to-view map that onDestroyView empties. isLoading always returns false, so
 * markLoaded only refreshes the empty view.
 */
package com.dorderio.core.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppLogger;
import app.display.ResourceHelper;
import app.reflection.JavaHelpers;
import app.util.BillingUtils;

import com.dorderio.invitations.R;

import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;

public abstract class OptionsDialogFragment<T extends OptionItem> extends RecyclerListFragment<T> {
    /**
     * Map used by findCachedView. Because findCachedView and clearViews are overridden here, calls
     * made from RecyclerListFragment also read and clear this map instead of the parent's
     * viewsById.
     */
    public Map<Integer, View> viewsById9;
    public final DialogScreenFragment.Type dialogType2 = DialogScreenFragment.Type.SHEET;

    public OptionsDialogFragment() {
        viewsById9 = new LinkedHashMap<>();
    }

    @Override
    public int getLayoutRes() {
        // RecyclerListFragment.getSpanCount returns 1, so the grid layout is chosen only when a
        // subclass returns 2 or more.
        return getSpanCount() > 1 ? R.layout.dialog_options_grid : R.layout.dialog_options;
    }

    @Override
    public int getItemLayoutRes(int viewType) {
        return getSpanCount() > 1 ? R.layout.item_option_grid : R.layout.item_option;
    }

    @Override
    public RecyclerViewHolder createDefaultViewHolder(View view, int viewType) {
        return new DialogOptionViewHolder(view);
    }

    /**
     * A theme attribute, not a color; bindItem resolves it against the activity's theme to tint
     * the row icon. Subclasses can vary it by position or item.
     */
    public int iconForItem(int position, T t) {
        return R.attr.iconActive;
    }

    public int defaultIconColor() {
        return 0;
    }

    public int firstChoiceStringRes() {
        return 0;
    }

    @Override
    public void initContent(Bundle bundle) {
        super.initContent(bundle);
        // Stays null when no title text is set, so the title resource is used instead
        Unit lastBaselineToBottomHeight = null;
        CharSequence titleText = getTitleText();
        if (titleText != null) {
            // findCachedView returns null before the view exists or when the layout has no
            // tvTitle, so each branch checks for null before setting text.
            TextView tv = (com.dorderio.core.view.TextView) findCachedView(R.id.tvTitle);
            if (tv != null) {
                tv.setText(titleText);
            }
            lastBaselineToBottomHeight = Unit.INSTANCE;
        }
        if (lastBaselineToBottomHeight == null) {
            if (getTitleRes() != 0) {
                TextView tv2 = (com.dorderio.core.view.TextView) findCachedView(R.id.tvTitle);
                if (tv2 != null) {
                    tv2.setText(getTitleRes());
                }
            } else {
                TextView tv3 = (com.dorderio.core.view.TextView) findCachedView(R.id.tvTitle);
                if (tv3 != null) {
                    // 8 is View.GONE, so the title takes no space when neither a title text nor a
                    // title resource is given.
                    tv3.setVisibility(8);
                }
            }
        }
    }

    @Override
    public View findCachedView(int i) {
        // Only hits are stored. When the root view is not created yet or the id is not found, null
        // is returned and nothing is cached, so the next call searches again.
        View view = this.viewsById9.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View root = getView();
        if (root == null) {
            return null;
        }
        View findViewById = root.findViewById(i);
        if (findViewById == null) {
            return null;
        }
        this.viewsById9.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    public void clearViews() {
        this.viewsById9.clear();
    }

    public int getTitleStyle() {
        return 0;
    }

    @Override
    public DialogScreenFragment.Type getDialogType() {
        return this.dialogType2;
    }

    @Override
    public boolean isLoading() {
        // Always false, so refreshView decides whether the empty view shows only from
        // isEmptyStateEnabled and isEmpty.
        return false;
    }

    @Override
    public void markLoaded() {
        // Unlike the parent's markLoaded, this does not call setLoading2(false). It only updates
        // the empty view.
        refreshView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the map after the view hierarchy is gone, so later lookups cannot return views
        // from the destroyed layout.
        clearViews();
    }

    public class DialogOptionViewHolder extends RecyclerListFragment<T>.BaseRecyclerViewHolder {
        public final ImageView icon;
        public final TextView title;

        public DialogOptionViewHolder(View view) {
            // Mask 2 makes the base constructor pass true, so option rows are clickable even
            // though false is passed.
            super(view, false, 2);
            View findViewById = view.findViewById(R.id.ivIcon);
            this.icon = (ImageView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvTitle);
            this.title = (TextView) findViewById2;
        }

        @Override
        public void bindItem(int i, T item) {
            OptionItem optionItem = (OptionItem) item;
            AppLogger.setImageTint(this.icon, ResourceHelper.getThemeColor(getActivity(), ((OptionsDialogFragment) OptionsDialogFragment.this).iconForItem(i, optionItem), 0));
            // A title style of 0 means no style is applied and the row keeps the style from its
            // layout.
            if (OptionsDialogFragment.this.getTitleStyle() != 0) {
                BillingUtils.setTextStyle(this.title, OptionsDialogFragment.this.getTitleStyle());
            }
            // An icon resource id takes precedence over a drawable. If both are null, the image
            // view is left unchanged.
            Number iconRes = optionItem.getIconId();
            if (iconRes != null) {
                this.icon.setImageResource(iconRes.intValue());
            } else {
                Drawable icon = optionItem.getIcon();
                if (icon != null) {
                    this.icon.setImageDrawable(icon);
                }
            }
            Number titleRes = optionItem.getTitleId();
            if (titleRes != null) {
                this.title.setText(titleRes.intValue());
                // A title resource id takes precedence, so getTitle is read only when getTitleId
                // is null. If both are null, the text is left unchanged.
                return;
            }
            String title = optionItem.getTitle();
            if (title != null) {
                this.title.setText(title);
            }
        }
    }
}
