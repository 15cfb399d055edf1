/*
 * Reports Screen.BLANK as its screen, inflates R.layout.fragment_blank and does no setup when its
 * view is created. Its only state is a view cache, which it empties each time the view is
 * destroyed.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

import app.display.ScreenProvider;

public final class BlankFragment extends ScreenFragment {
    public final Screen screen;
    public Map<Integer, View> viewCache;

    public BlankFragment() {
        screen = Screen.BLANK;
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public ScreenProvider getScreen() {
        return screen;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_blank;
    }

    @Override
    public void onCreateView(Bundle bundle) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is emptied after the superclass teardown so that no reference into the
        // destroyed view hierarchy outlives it.
        clearViews();
    }

    @Override
    public void clearViews() {
        viewCache.clear();
    }
}
