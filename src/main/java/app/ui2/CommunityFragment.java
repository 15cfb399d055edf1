/*
 * Shows community projects in a tabbed pager with an Explore page and a Friends page, and hides
 * the find-friends row after the base setup runs. The view cache maps ids to views found under the
 * root view and is emptied when the view is destroyed.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import app.display.ScreenProvider;

import com.dorderio.app.Screen;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommunityFragment extends PagerScreenFragment {
    public final Screen screen = Screen.COMMUNITY;

    @Override
    public ScreenProvider getScreen() {
        return screen;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_community;
    }

    @Override
    public boolean hasTabLayout() {
        return true;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        // The cached lookup returns null when there is no root view, so this must run after the
        // view exists.
        super.onCreate2(savedInstanceState);
       ((RelativeLayout) this._$_findCachedViewById(R.id.rlFindFriends)).setVisibility(View.GONE);
    }

    @Override
    public void loadPages() {
        // Pages are added in tab order: Explore first, then Friends.
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.EXPLORE_PROJECTS, R.string.explore, 0, 0, null, -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.FRIENDS_PROJECTS, R.string.friends, 0, 0, null, -1);
    }


    public Map<Integer, View> viewCache86 = new LinkedHashMap<>();

    @Override
    public View _$_findCachedViewById(int id) {
        Map<Integer, View> viewCache86 = this.viewCache86;

        // Only views that are actually found are cached; a miss is looked up again on the next
        // call.
        View view = viewCache86.get(id);
        if (view == null) {
            View root = this.getView();
            view = root != null ? root.findViewById(id) : null;
            if (view != null) {
                viewCache86.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void _$_clearFindViewByIdCache() {
        viewCache86.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCache86.clear();
    }
}
