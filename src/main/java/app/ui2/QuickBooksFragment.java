/*
 * Screen fragment for Screen.QUICK_BOOKS that names fragment_quick_books as its layout and passes
 * each Event it receives to UtilsKt.handleEvent with its ToolbarActivity host.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import app.core.FragmentUtils;
import app.display.ScreenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QuickBooksFragment extends ScreenFragment {
    /**
     * Emptied in onDestroyView after the superclass teardown.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();
    public final Screen screen = Screen.QUICK_BOOKS;

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    /**
     * An event that arrives while the fragment has no ToolbarActivity host is dropped without
     * handling.
     */
    public final void onEventMainThread(Event event) {
        ToolbarActivity activity = FragmentUtils.getToolbarActivity(this);
        if (activity == null) {
            return;
        }
        UtilsKt.handleEvent(activity, event);
    }

    @Override
    public void clearViews() {
        this.viewCache.clear();
    }

    @Override
    public void onCreateView(Bundle bundle) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_quick_books;
    }
}
