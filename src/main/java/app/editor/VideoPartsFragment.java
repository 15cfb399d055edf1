/*
 * The video part order screen of the video parts editor. Its list holds only non-audio parts, and
 * part indexes are offset by the position of the first non-audio part. The editor-audio picking
 * flow is removed. It uses one header row, a fixed background colour, and a per-view cache of
 * views found by id.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.fragments.editor.VideoParts;
import com.dorderio.app.model.VideoPart;
import com.dorderio.app.utilities.test.editor;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.display.ResourceHelper;
import app.display.ScreenProvider;

/**
 * Video part order screen. Lists the video parts without the audio parts.
 */
public final class VideoPartsFragment extends VideoParts {
    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // Publishes the recycler through editor.videoPartList after every state restore, so it
        // always refers to the current list.
        editor.videoPartList.INSTANCE.set(getRecyclerView());

        // The 4 dp are converted to pixels and applied as left and right padding only.
        int sMargin = ResourceHelper.dpToPxInt(4);
        getRecyclerView().setPadding(sMargin, 0, sMargin, 0);
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<Integer,View>();

    public final Screen screen = Screen.VIDEO_PART_ORDER;

    public final boolean orderScreen = true;

    public final int backgroundColor = R.color.video_parts_background;

    @Override
    public int getBackgroundColorRes() {
        return backgroundColor;
    }

    @Override
    public ScreenProvider getScreen() {
        return screen;
    }

    @Override
    public boolean isVideoOrder() {
        return orderScreen;
    }

    @Override
    public List<VideoPart> getItemsCopy() {
        // Builds a new list, so removing audio parts leaves the superclass's copy unchanged.
        List<VideoPart> videoParts = new ArrayList<>();
        for (VideoPart part : super.getItemsCopy()) {
            if (!part.isAudio()) {
                videoParts.add(part);
            }
        }
        return videoParts;
    }

    @Override
    public int getPartOffset() {
        // Returns the index of the first non-audio part in the project's parts. For example, parts
        // [audio, audio, video] give 2, and all-audio or empty parts give -1.
        int index = 0;
        for (VideoPart part : getVideoProject().getParts()) {
            if (!part.isAudio()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public final List<MediaPickingFlow> mediaFlows;

    @Override
    public List<MediaPickingFlow> getPickingFlows() {
        return mediaFlows;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCache.clear();
    }

    @Override
    public View findCachedViewById(int id) {
        // A miss is not cached, so absent ids are searched again on every call. The method returns
        // null when there is no view.
        View cachedVal = viewCache.get(id);
        if (cachedVal == null) {
            View view = getView();
            if (view != null) {
                cachedVal = view.findViewById(id);
                if (cachedVal != null) {
                    viewCache.put(id, cachedVal);
                }
            } else {
                cachedVal = null;
            }
        }
        return cachedVal;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public int getHeaderCount() {
        return 1;
    }

    {
        // The instance initializer runs during construction, after the superclass is built, so
        // super.getPickingFlows() is available. The result is a new list with EDITOR_AUDIO
        // removed.
        mediaFlows = kotlin.collections.CollectionsKt.minus(super.getPickingFlows(), MediaPickingFlow.EDITOR_AUDIO);
    }
}
