/*
 * Handles clicks for several brand kit library fragments with one listener class, choosing the
 * behaviour by index and casting owner to the fragment type that index expects. Indices 0, 1 and
 * the default case reload content, 2 shows a popup menu whose item clicks go to
 * DispatchingListener, and 3 opens another app. The owner must match the index, otherwise the cast
 * throws ClassCastException.
 */
package app.listeners2;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import app.menu.IconPopupMenu;

import com.dorderio.app.fragments.library.BrandKitElements;
import com.dorderio.app.fragments.library.BrandKitFolders;
import com.dorderio.app.fragments.library.BrandKitImages;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.app.fragments.library.BrandKitVideos;
import com.dorderio.app.fragments.library.PlayableBrandKitElements;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.invitations.R;

public final class BrandKitClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for folders, 1 for images, 2 for texts, 3 for videos, and
     * any other value for playable elements.
     */
    public final int index;
    public final Object owner;

    /**
     * The owner is typed BrandKitElements here but cast per index in onClick, so pass the subclass
     * that index needs.
     */
    public BrandKitClickListener(BrandKitElements owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0: {
                Fragment fragment = (BrandKitFolders) this.owner;
                Intrinsics.checkNotNullParameter(fragment, "this$0");

                Fragment parentFragment = fragment.getParentFragment();
                // A folders fragment reloads its parent rather than itself; with no
                // BrandKitElements parent the click does nothing.
                BrandKitElements brandKitElements = parentFragment instanceof BrandKitElements ? (BrandKitElements) parentFragment : null;

                if (brandKitElements != null) {
                    brandKitElements.reload(null);
                }
                return;
            }
            case 1: {
                BrandKitImages images = (BrandKitImages) this.owner;
                Intrinsics.checkNotNullParameter(images, "this$0");
                images.reload(null);
                return;
            }
            case 2: {
                Fragment texts = (BrandKitTexts) this.owner;
                Intrinsics.checkNotNullParameter(texts, "this$0");
                FragmentActivity activity = texts.getActivity();
                // A fragment with no activity shows no menu.
                if (activity != null) {
                    Intrinsics.checkNotNullExpressionValue(view, "view");
                    // anchored at the bottom end of the clicked view
                    IconPopupMenu popupMenu = new IconPopupMenu(activity, view, 8388693);
                    Pair[] items = new Pair[] { new Pair<>(R.id.edit, R.string.edit) };
                    popupMenu.setTitleResIds(items);
                    // Items can only be removed after inflating, since before that the menu holds
                    // nothing; edit_name and delete are dropped so this click does not offer them.
                    popupMenu.inflate(R.menu.brand_kit_text);
                    popupMenu.getMenu().removeItem(R.id.edit_name);
                    popupMenu.getMenu().removeItem(R.id.delete);
                    popupMenu.setOnMenuItemClickListener(new DispatchingListener(texts));
                    popupMenu.show();
                }
                return;
            }
            case 3: {
                Fragment videos = (BrandKitVideos) this.owner;
                Intrinsics.checkNotNullParameter(videos, "this$0");
                FragmentActivity activity = videos.getActivity();
                if (activity != null) {
                    // Opens the app with the package name App.DORDERIO gives; nothing happens
                    // without an activity.
                    UtilsKt.openApp(activity, App.DORDERIO.getPackageName());
                }
                return;
            }
            default: {
                // Any index other than 0 to 3 lands here, negative ones included.
                PlayableBrandKitElements playable = (PlayableBrandKitElements) this.owner;
                Intrinsics.checkNotNullParameter(playable, "this$0");
                playable.reload(null);
                return;
            }
        }
    }

}
