/*
 * Shows the project's video parts as a grid. It appends ADD placeholder cells to the cached items
 * and sizes the columns from the display width. onCreate turns on the ordering highlight when a
 * preference is set and the project has more than one non-audio part. Views found by id are cached
 * until the view is destroyed.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.editor.VideoParts;
import com.dorderio.app.model.VideoPart;
import com.dorderio.invitations.R;

import kotlin.collections.CollectionsKt;
import app.core.Prefs;
import app.display.ScreenProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;

public final class VideoPartsGridFragment extends VideoParts {
    public final Screen screen = Screen.PULL_OUT_PART_ORDER;

    @Override
    public void setCachedItems(Collection value) {
        List list;
        if (value != null) {
            VideoPart.Type[] types = VideoPart.Type.values();
            // Scans VideoPart.Type.values() from the end for the last FADE. The number of ADD
            // placeholders equals that constant's index plus one, and it is zero when there is no
            // FADE. Example: if FADE is the fourth constant and none follows it, four placeholders
            // are added.
            int i = ArraysKt.getLastIndex(types);
            List typesUntilFade;
            // Keep the part types up to and including the last FADE
            while (true) {
                if (-1 >= i) {
                    typesUntilFade = EmptyList.INSTANCE;
                    break;
                } else if ((types[i] != VideoPart.Type.FADE ? 1 : 0) == 0) {
                    typesUntilFade = ArraysKt.take(types, i + 1);
                    break;
                } else {
                    i--;
                }
            }
            // One ADD placeholder per kept part type
            VideoPart[] addParts = new VideoPart[typesUntilFade.size()];
            for (int index = 0; index < addParts.length; index++) {
                addParts[index] = new VideoPart(VideoPart.Type.ADD);
            }
            // The given items come first and the placeholders follow them. A null collection is
            // passed on as null.
            ArrayList withAddParts = new ArrayList(value.size() + addParts.length);
            list = withAddParts;
            withAddParts.addAll(value);
            CollectionsKt.addAll(list, addParts);
        } else {
            list = (List) value;
        }
        super.setCachedItems(list);
    }

    @Override
    public int getFooterCount() {
        return 1;
    }

    @Override
    public int getSpanCount() {
        // Example: a width of 1080 gives 10.8, so 10 columns on a phone, and 5.4, so 5 columns on
        // a tablet. A result that is not positive falls back to 2.
        float spans = getDisplaySize().x / ((float) 100) / ((float) (isTablet() ? 2 : 1));
        return spans > 0 ? (int) spans : 2;
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showcase;
        super.onCreate(savedInstanceState);
        showcase = false;
        // The highlight is shown only when the preference is on and at least two parts are not
        // audio. For example, parts [video, audio, video] count 2 and turn it on.
        if (Prefs.getBoolean(R.string.prefsShowcaseVideoOrder)) {
            List<VideoPart> list = getVideoProject().getParts();
            int count = 0;
            if (!(list instanceof Collection) || !list.isEmpty()) {
                for (VideoPart part : list) {
                    if (!part.isAudio()) {
                        count++;
                        if (count < 0) {
                            CollectionsKt.throwCountOverflow();
                        }
                    }
                }
            }
            if (count > 1) {
                showcase = true;
            }
        }
        setShowHighlight(showcase);
    }

    public Map<Integer, View> views = new LinkedHashMap();
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.views.clear();
    }

    /**
     * Returns a cached view, or finds it on the root view and caches it. A miss is not stored, and
     * the result is null when there is no root view.
     */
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
