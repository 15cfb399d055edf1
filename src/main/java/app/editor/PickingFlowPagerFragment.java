/*
 * Base class for search pagers driven by a MediaPickingFlow. Subclasses store the flow, and
 * onCreate restores it from the argMediaPickingFlow argument by enum name. setPageFragment passes
 * the name on to every page, so the flow must be set before pages are created. onCreate2 binds the
 * search widgets to the video, audio or image test keys, depending on the flow.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.fragment.ScreenFragment;

import app.core.FragmentUtils;
import app.display.ScreenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PickingFlowPagerFragment extends SearchBoxFragment {
    public abstract MediaPickingFlow getPickingFlow();

    public abstract void setPickingFlow(MediaPickingFlow mediaPickingFlow);

    @Override
    public void onCreate2(Bundle savedState) {
        super.onCreate2(savedState);

        (getPickingFlow().isVideo() ? videoPicker.textField.search.INSTANCE : getPickingFlow().isAudio() ? audioPicker.textField.search.INSTANCE : imagePicker.textField.search.INSTANCE).set(getSearchBox());
        (getPickingFlow().isVideo() ? videoPicker.button.clearSearch.INSTANCE : getPickingFlow().isAudio() ? audioPicker.button.clearSearch.INSTANCE : imagePicker.button.clearSearch.INSTANCE).set(getClearButton());
        TestKey searchSettings;
        // Only image flows expose a search-settings button to bind.
        if (!getPickingFlow().isVideo() && !getPickingFlow().isAudio()) {
            searchSettings = imagePicker.button.searchSettings.INSTANCE;
        } else {
            searchSettings = null;
        }
        if (searchSettings != null) {
            searchSettings.set(getSearchOptionsButton());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasFlow;
        hasFlow = false;
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("argMediaPickingFlow")) {
            hasFlow = true;
        }
        if (hasFlow) {
            String flowName = FragmentUtils.argsOf(this).getString("argMediaPickingFlow");
            // MediaPickingFlow.valueOf needs an exact constant name and throws for an unknown name
            // or for null. Without the key, the subclass's default flow stays.
            setPickingFlow(MediaPickingFlow.valueOf(flowName));
        }
    }

    @Override
    public void setPageFragment(int position, ScreenProvider page, ScreenFragment pageFragment) {
        super.setPageFragment(position, page, pageFragment);
        // Each page receives the current flow's name, so getPickingFlow must not return null here.
        FragmentUtils.argsOf(pageFragment).putString("argMediaPickingFlow", getPickingFlow().name());
    }

    public Map<Integer, View> views = new LinkedHashMap();
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Serves cached views by id and fills the cache from findViewById on the root view. A miss is
     * not stored, and the result is null while there is no root view.
     */
    @Override
    public View findCachedView(int resId) {
        Map<Integer, View> views = this.views;
        View view = views.get(resId);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(resId);
                if (view != null) {
                    views.put(resId, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        this.views.clear();
    }
}
