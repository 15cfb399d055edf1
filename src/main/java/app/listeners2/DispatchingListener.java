/*
 * Handles item clicks from the brand kit text popup by reloading the BrandKitTexts target when the
 * edit item is chosen.
 */
package app.listeners2;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.fragments.library.BrandKitElements;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.invitations.R;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchingListener implements PopupMenu.OnMenuItemClickListener {
    public final Object target;

    public DispatchingListener(Object target) {
        this.target = target;
    }

    @Override
    public boolean onMenuItemClick(MenuItem it) {
        BrandKitTexts this$0 = (BrandKitTexts) this.target;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (it.getItemId() == R.id.edit) {
            this$0.reload(null);
        }
        // Every item, edit or not, is reported as handled, so the click is consumed here.
        return true;
    }
}
