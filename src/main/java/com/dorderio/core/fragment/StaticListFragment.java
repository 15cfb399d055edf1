/*
 * Shows a fixed list of option items on RecyclerListFragment2 with one screen layout and one row
 * layout, both set here. StaticOptionViewHolder binds each row; it prefers a drawable to an icon
 * id and a title string to a title id, and sets the row's content description. Views are looked up
 * through findViewByIdCached, which keeps its own id-to-view map that onDestroyView empties.
 * isLoading always returns false, and markLoaded only refreshes the view.
 */
package com.dorderio.core.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppLogger;
import app.display.ResourceHelper;
import app.reflection.JavaHelpers;

import com.dorderio.invitations.R;

import com.dorderio.core.base.recycler.Recycler;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StaticListFragment<T extends OptionItem> extends RecyclerListFragment2<T> {
    /**
     * Map used only by findViewByIdCached here; clearViews empties it.
     */
    public Map<Integer, View> viewsById;

    public StaticListFragment() {
        viewsById = new LinkedHashMap<>();
    }

    @Override
    public RecyclerListFragment2<T>.BaseItemHolder createDefaultViewHolder(View view, int viewType) {
        return new StaticOptionViewHolder(view);
    }

    public int iconForItem(int position, T t) {
        // A theme attribute resolved against the activity's theme to tint the row icon.
        return R.attr.iconActive;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_static_list;
    }

    @Override
    public int getItemLayoutRes(int viewType) {
        return R.layout.item_option;
    }

    @Override
    public void markLoaded() {
        // Only refreshes the view; no loading flag is cleared here.
        refreshView();
    }

    @Override
    public View findViewByIdCached(int i) {
        // Only views that are found are stored. A missing id, or a lookup before the view exists,
        // returns null and is searched again next time.
        View view = this.viewsById.get(Integer.valueOf(i));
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
        this.viewsById.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    public void clearViews() {
        this.viewsById.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so that no view from the destroyed layout stays in the map.
        clearViews();
    }

    public class StaticOptionViewHolder extends RecyclerListFragment2<T>.BaseItemHolder {
        public final ImageView icon;
        public final TextView title;

        public StaticOptionViewHolder(View view) {
            // true is passed as the second constructor argument of RecyclerListFragment2's
            // BaseItemHolder.
            super(view, true);
            View findViewById = view.findViewById(R.id.ivIcon);
            this.icon = (ImageView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvTitle);
            this.title = (TextView) findViewById2;
        }

        @Override
        public void bindItem(int i, T item) {
            OptionItem optionItem = (OptionItem) item;
            // getActivity here is the fragment's, reached through the inner class.
            AppLogger.setImageTint(this.icon, ResourceHelper.getThemeColor(getActivity(), ((StaticListFragment) StaticListFragment.this).iconForItem(i, optionItem), 0));
            // The opposite order to the options dialog: a drawable wins over a resource id, and
            // nothing changes when both are null.
            Drawable icon = optionItem.getIcon();
            if (icon != null) {
                this.icon.setImageDrawable(icon);
            } else {
                Number iconRes = optionItem.getIconId();
                if (iconRes != null) {
                    this.icon.setImageResource(iconRes.intValue());
                }
            }
            // A title string wins over a title resource id; when both are null the text is left as
            // it was.
            String title = optionItem.getTitle();
            if (title != null) {
                this.title.setText(title);
            } else {
                Number titleRes = optionItem.getTitleId();
                if (titleRes != null) {
                    this.title.setText(titleRes.intValue());
                }
            }
            // Set on every bind, so a null description also replaces the value left by an earlier
            // item in a recycled row.
            this.itemView.setContentDescription(optionItem.getContentDescription());
        }
    }
}
