/*
 * Narrows the shared parts list to the project's audio parts and maps their rows back to project
 * positions. getItemsCopy keeps only parts whose isAudio is true, and getPartOffset gives the
 * project index of the first of them, which the rows are counted from. Choosing an audio part
 * records its index and removes the device audio picker page when a pager exists. Views are looked
 * up through a per-fragment cache that is emptied when the view is destroyed.
 */
package app.editor;

import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import app.display.ScreenProvider;
import com.dorderio.app.fragments.editor.VideoParts;
import com.dorderio.app.model.VideoPart;
import com.dorderio.core.base.Pager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dorderio.app.utilities.ViewUtils;

public final class AudioPartsFragment extends VideoParts {
    /**
     * Maps a resource id to its view. findCachedView fills it lazily, and onDestroyView empties it
     * so no view outlives its root.
     */
    public Map<Integer, View> viewCache;
    public final Screen partsScreen = Screen.AUDIO_PARTS;
    /**
     * Holds a single flow, so picking from this list always uses the editor audio flow.
     */
    public final List<MediaPickingFlow> mediaPickingFlows = ViewUtils.listOf(MediaPickingFlow.EDITOR_AUDIO);

    public AudioPartsFragment() {
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public ScreenProvider getScreen() {
        return this.partsScreen;
    }

    @Override
    public List<VideoPart> getItemsCopy() {
        // Keeps the order of the parent's copy and drops every part that is not audio; an empty
        // parent list gives an empty list.
        Iterable itemsCopy = super.getItemsCopy();
        ArrayList arrayList = new ArrayList();
        Iterator iterator = itemsCopy.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (((VideoPart) next).isAudio()) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    @Override
    public List<MediaPickingFlow> getPickingFlows() {
        return this.mediaPickingFlows;
    }

    /**
     * Other part types are ignored. The index is stored even when there is no pager; only the page
     * removal depends on one.
     */
    public void onPartSelected(VideoPart.Type type, int index) {
        if (type == VideoPart.Type.AUDIO) {
            setSelectedIndex(index);
            Pager pager = getPager();
            if (pager != null) {
                pager.removePage(Screen.DEVICE_AUDIO_PICKER);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Returns the cached view for the id, or finds it under the root and caches it. It returns
     * null when the root view is not created yet or the id is absent, and misses are not cached,
     * so a later call tries again.
     */
    public View findCachedView(int resId) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(resId));
        if (view == null) {
            View root = getView();
            if (root != null && (view = root.findViewById(resId)) != null) {
                map.put(Integer.valueOf(resId), view);
            } else {
                return null;
            }
        }
        return view;
    }

    @Override
    public int getPartOffset() {
        // The songs follow the project's other parts, so their rows start at the first song's
        // project index; -1 with no song.
        List<VideoPart> parts = getVideoProject().getParts();
        // Example: for parts video, video, audio, audio the loop returns 2, so list row 0 is
        // project part 2 and row 1 is part 3.
        for (int index = 0; index < parts.size(); index++) {
            if (parts.get(index).isAudio()) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public boolean getHasHeader() {
        return false;
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public int getFooterCount() {
        return 1;
    }
}
