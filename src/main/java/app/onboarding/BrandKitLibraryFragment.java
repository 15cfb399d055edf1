/*
 * Shows the brand kit library screen with five cards. onCreateView attaches a click listener to
 * each card; the logos, images, colors and text cards call openScreen. openScreen creates the
 * chosen screen's fragment, passes it this fragment's brand kit context as an ordinal argument,
 * and shows it in the hosting toolbar activity's container. Views are looked up through a
 * per-fragment cache that is emptied when the view is destroyed.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;

import app.core.FragmentUtils;
import app.display.ScreenProvider;
import app.reflection.JavaHelpers;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.ClickDispatcher;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.fragment.Transition;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public final class BrandKitLibraryFragment extends ScreenFragment implements BrandKitHost {
    public static final int requestCode = 0;
    public final Screen screen = Screen.BRAND_KIT_LIBRARY;
    public final BrandKitContext brandKitContext = BrandKitContext.SETUP;
    /**
     * Maps resource ids to views already found. findViewByIdCached fills it and clearViewCache
     * empties it.
     */
    public Map<Integer, View> viewCache99 = new LinkedHashMap();

    public final void openScreen(Screen screen) {
        // If the fragment is not attached under a toolbar activity, nothing is opened.
        ToolbarActivity toolbarActivity = FragmentUtils.findToolbarActivity(this);
        if (toolbarActivity != null) {
            ScreenFragment fragment = screen.create();
            // The context is passed as its ordinal under argBrandKitContext, so the target
            // receives an int (SETUP's position in the enum), not the enum value.
            Pair[] pairs = new Pair[]{new Pair<>("argBrandKitContext", Integer.valueOf(this.brandKitContext.ordinal()))};
            JavaHelpers.withArgs(fragment, pairs);
            toolbarActivity.showFragment(fragment, R.id.container, Transition.OPEN, true, false, false);
        }
    }

    @Override
    public void runAction(kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        // Runs the action at once, on the calling thread.
        action.invoke();
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    /**
     * Looks in the cache first, then in the fragment's root view. A found view is cached. A
     * missing root or id returns null and is not cached, so a later call tries the lookup again.
     */
    public View findViewByIdCached(int resId) {
        View found;
        Map<Integer, View> map = this.viewCache99;
        View cached = map.get(Integer.valueOf(resId));
        if (cached != null) {
            return cached;
        }
        View view = getView();
        if (view == null || (found = view.findViewById(resId)) == null) {
            return null;
        }
        map.put(Integer.valueOf(resId), found);
        return found;
    }

    @Override
    public void clearViewCache() {
        this.viewCache99.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_brand_kit_library;
    }

    /**
     * Each card is cast without a null check, so the root view must exist and the layout must
     * contain all five ids. The listener index chooses which screen a card opens.
     */
    @Override
    public void onCreateView(Bundle bundle) {
        ((CardView) findViewByIdCached(R.id.bAddLogos)).setOnClickListener(new BrandKitNavListener(this, 0));
        ((CardView) findViewByIdCached(R.id.bAddImages)).setOnClickListener(new BrandKitMediaListener(this, 0));
        ((CardView) findViewByIdCached(R.id.bAddFonts)).setOnClickListener(new ClickDispatcher(this, 21));
        ((CardView) findViewByIdCached(R.id.bAddColors)).setOnClickListener(new BrandKitNavListener(this, 1));
        ((CardView) findViewByIdCached(R.id.bAddText)).setOnClickListener(new BrandKitMediaListener(this, 1));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is destroyed keeps views from an old view hierarchy from being
        // returned for a new one.
        clearViewCache();
    }
}
