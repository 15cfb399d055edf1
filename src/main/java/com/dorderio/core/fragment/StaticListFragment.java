package com.dorderio.core.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppLogger;
import app.display.ResourceHelper;
import app.reflection.ColorUtils2;

import com.dorderio.invitations.R;

import com.dorderio.core.base.recycler.Recycler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fixed option list. isLoading always returns false, and markLoaded only refreshes the view.
 */
public abstract class StaticListFragment<T extends OptionItem> extends RecyclerListFragment2<T> {
    public Map<Integer, View> viewsById;

    public StaticListFragment() {
        viewsById = new LinkedHashMap<>();
    }

    @Override
    public RecyclerListFragment2<T>.BaseItemHolder createDefaultViewHolder(View view, int i2) {
        return new StaticOptionViewHolder(view);
    }

    public int iconForItem(int i2, T t) {
        return R.attr.iconActive;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_static_list;
    }

    @Override
    public int getItemLayoutRes(int i2) {
        return R.layout.item_option;
    }

    @Override
    public void markLoaded() {
        Recycler.DefaultImpls.refreshView(this);
    }

    /**
     * Only found views are cached, so a miss is looked up again on the next call. Null is returned
     * while no view exists.
     */
    @Override
    public View findViewByIdCached(int i) {
        View view = this.viewsById.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(i);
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

    @Override
    public void clearViews() {
        this.viewsById.clear();
    }

    /**
     * The cache is cleared after the base teardown, so views from a destroyed hierarchy are never
     * handed out once the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    public class StaticOptionViewHolder extends RecyclerListFragment2<T>.BaseItemHolder {
        public final ImageView icon;
        public final TextView title;

        public StaticOptionViewHolder(View view) {
            super(view, true);
            View findViewById = view.findViewById(R.id.ivIcon);
            this.icon = (ImageView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvTitle);
            this.title = (TextView) findViewById2;
        }

        @Override
        public void bindItem(int i, Object item) {
            OptionItem optionItem = (OptionItem) item;
            AppLogger.setImageTint(this.icon, ResourceHelper.getFragmentColor(StaticListFragment.this, ((StaticListFragment) StaticListFragment.this).iconForItem(i, optionItem)));
            // A drawable takes precedence over a resource id here, and plain title text over a
            // title resource. This is the reverse of OptionsDialogFragment.
            Drawable icon = optionItem.getIcon();
            if (icon != null) {
                this.icon.setImageDrawable(icon);
            } else {
                Number iconRes = optionItem.getIconRes();
                if (iconRes != null) {
                    ColorUtils2.setImageColorRes(this.icon, iconRes.intValue());
                }
            }
            String title = optionItem.getTitle();
            if (title != null) {
                this.title.setText(title);
            } else {
                Number titleRes = optionItem.getTitleRes();
                if (titleRes != null) {
                    ColorUtils2.setTextColorRes(this.title, titleRes.intValue());
                }
            }
            // The description is set on every bind, including null, so a reused holder never keeps
            // the previous item's description.
            this.itemView.setContentDescription(optionItem.getContentDescription());
        }
    }
}
