/*
 * Adapts the UserProjects list to the USER_VIDEOS screen. It turns off ads, pagination, the bottom
 * navigation space and the loading state, starts with no cached projects, and returns true from
 * showVideos. For a result on request code 9100 it lets FragmentUtils handle the result, then
 * refreshes the list if the result is OK.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.UserProjects;

import app.core.FragmentUtils;
import app.display.ScreenProvider;
import app.model.Campaign;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyList;

public final class UserVideosFragment extends UserProjects {
    public Map<Integer, View> viewCache = new LinkedHashMap();
    public final Screen screen = Screen.USER_VIDEOS;

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public List<Campaign> loadCachedProjects() {
        // EmptyList.INSTANCE is Kotlin's shared immutable empty list.
        return EmptyList.INSTANCE;
    }

    public Screen getProjectScreen() {
        return this.screen;
    }

    @Override
    public boolean shouldShowAds() {
        return false;
    }

    @Override
    public boolean showsBottomNavigationSpace() {
        return false;
    }

    @Override
    public Screen getScreen() {
        return this.screen;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 9100) {
            return;
        }
        FragmentUtils.handleResult(this);
        // -1 is Activity.RESULT_OK; any other result still goes through handleResult but skips the
        // refresh.
        if (resultCode == -1) {
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    @Override
    public View _$_findCachedViewById(int id) {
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
    public void _$_clearFindViewByIdCache() {
        this.viewCache.clear();
    }

    @Override
    public boolean isPaginationEnabled() {
        return false;
    }

    public boolean showVideos() {
        return true;
    }
}
