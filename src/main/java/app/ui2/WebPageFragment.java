/*
 * Web screen fragment for Screen.WEB that sets cookies before the superclass builds its content,
 * and answers false for every URL in shouldOverrideUrl.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.core.fragment.WebScreenFragment;

import app.display.ScreenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WebPageFragment extends WebScreenFragment {
    public Map<Integer, View> viewCache = new LinkedHashMap();
    public final Screen screen = Screen.WEB;

    @Override
    public void onCreateView(Bundle bundle) {
        // The cookies are set first so they are in place when the superclass creates its content.
        CookiesKt.setCookies();
        super.onCreateView(bundle);
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    @Override
    public View findCachedViewById(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root != null && (view = root.findViewById(id)) != null) {
                map.put(Integer.valueOf(id), view);
                return view;
            }
            return null;
        }
        return view;
    }

    @Override
    public void clearViews() {
        this.viewCache.clear();
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }
}
