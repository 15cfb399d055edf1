/*
 * Handles the popup menu for one placeholder brand kit item, holding the fragment, row holder, row
 * view and key that the chosen action needs. Download and preview go to the fragment, and editing
 * goes to the holder together with the view and key. Every item, known or not, returns true.
 */
package app.listeners2;

import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import kotlin.jvm.internal.Intrinsics;

import app.model.BrandKitItem;

import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders;
import com.dorderio.invitations.R;

public final class PlaceholderMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final String $key;
    public final BrandKitItem $item;
    public final ViewGroup $v;
    public final BrandKitElementsWithPlaceholders.PlaceholdersViewHolder this$1;
    public final BrandKitElementsWithPlaceholders this$2;

    public PlaceholderMenuListener(BrandKitElementsWithPlaceholders fragment, BrandKitItem item, BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder, ViewGroup v, String key) {
        this.this$2 = fragment;
        this.$item = item;
        this.this$1 = holder;
        this.$v = v;
        this.$key = key;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem it) {
        BrandKitElementsWithPlaceholders this$0 = this.this$2;
        BrandKitItem $item = this.$item;
        BrandKitElementsWithPlaceholders.PlaceholdersViewHolder this$1 = this.this$1;
        ViewGroup $v = this.$v;
        String $key = this.$key;
        // All five captured values are checked before the switch, so a null one throws even for an
        // id that has no action.
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($item, "$item");
        Intrinsics.checkNotNullParameter(this$1, "this$1");
        Intrinsics.checkNotNullParameter($v, "$v");
        Intrinsics.checkNotNullParameter($key, "$key");

        // A switch on ids needs the R.id values to be compile-time constants.
        switch (it.getItemId()) {
            case R.id.download:
                this$0.startDownload($item);
                return true;
            case R.id.edit:
                this$1.editItem($v, $key, $item);
                return true;
            case R.id.view:
                this$0.openPreview($item);
                return true;
            // Unknown ids are still consumed.
            default:
                return true;
        }
    }
}
