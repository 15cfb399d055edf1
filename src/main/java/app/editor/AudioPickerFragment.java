/*
 * Hosts the audio picker as a pager with three tabs: audio already in the project, device audio,
 * and more sources. It chooses which tab opens first by reading the stored video project for the
 * argProjectId argument and counting its audio parts. It forwards the project id and the
 * online-options flag to each page fragment as that page is set. Views found by id are cached
 * until the view hierarchy is destroyed. The picking flow defaults to editor audio, and
 * PickingFlowPagerFragment.onCreate can replace it from the arguments.
 */
package app.editor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.model.VideoPart;
import com.dorderio.app.model.VideoProject;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import kotlin.collections.CollectionsKt;
import app.core.AppLogger;
import app.core.FragmentUtils;
import app.display.ScreenProvider;
import com.dorderio.core.util.StringBuilders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AudioPickerFragment extends PickingFlowPagerFragment {
    public final Screen screen = Screen.PULL_OUT_AUDIO_MANAGER;

    /**
     * Starts as the base class's initial page. restoreTabSelection overwrites it, so
     * getInitialPage builds on the last restored tab rather than on a fixed value.
     */
    public int defaultCount = super.getInitialPage();

    public MediaPickingFlow pickingFlow = MediaPickingFlow.EDITOR_AUDIO;

    @Override
    public MediaPickingFlow getPickingFlow() {
        return pickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        pickingFlow = mediaPickingFlow;
    }

    @Override
    public void loadPages() {
        // The order of these calls sets the tab indices: currently added is 0, gallery is 1 and
        // more is 2. getInitialPage relies on index 0 being the currently-added tab.
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.AUDIO_PARTS, R.string.currently_added, 0, 0, audioPicker.button.currentlyAdded.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.DEVICE_AUDIO_PICKER, R.string.gallery, 0, 0, audioPicker.button.gallery.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, audioPicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public boolean getScrollableTabs() {
        // Tabs scroll only when the pager does not report fixed tabs.
        return !Pager.DefaultImpls.hasFixedTabs(this);
    }

    @Override
    public int getInitialPage() {
        boolean b;
        SharedPreferences sharedPreferences = UsageKt.getPrefs();
        StringBuilder builder = StringBuilders.create("prefsKeyVideoProjectForId_");
        Bundle arguments = getArguments();
        // The key is the prefix followed by the project id. When there are no arguments,
        // StringBuilder appends the text "null", so the lookup finds no project.
        String key = builder.append(arguments != null ? arguments.getString("argProjectId") : null).toString();
        Object parsed;
        try {
            String projectString = sharedPreferences.getString(key, null);
            // A missing value and the literal {} both count as no project. Only other strings are
            // parsed as JSON into a VideoProject.
            parsed = projectString != null && !projectString.equals("{}") ? HelpersKt.parseJson(projectString, new VideoProjectToken()) : null;
        } catch (Throwable th) {
            // A parse failure is logged and treated like a missing project, so the default tab is
            // kept.
            AppLogger.logThrowable(6, th);
            parsed = null;
        }
        VideoProject videoProject = (VideoProject) parsed;
        if (videoProject != null) {
            List<VideoPart> list = videoProject.getParts();
            if (list != null) {
                int count = 0;
                if (!list.isEmpty()) {
                    for (VideoPart part : list) {
                        if (part.isAudio()) {
                            count++;
                            // count turns negative only if the int overflows, and
                            // throwCountOverflow then throws instead of returning a wrong count.
                            if (count < 0) {
                                CollectionsKt.throwCountOverflow();
                            }
                        }
                    }
                }
                // Example: parts [video, video] give count 0, so b is true; with defaultCount 0
                // the tab becomes 1, and with defaultCount 2 it stays 2. A missing project or a
                // null part list leaves b false.
                b = count == 0;
            }
            else {
                b = false;
            }
        }
        else {
            b = false;
        }
        // Without any audio parts yet, skip past the first page
        return b ? Math.max(this.defaultCount, 1) : this.defaultCount;
    }

    /**
     * Caches views by resource id for findCachedView. It is emptied in onDestroyView so that views
     * from a destroyed hierarchy are not returned.
     */
    public Map<Integer, View> views = new LinkedHashMap();
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.views.clear();
    }
    @Override
    public void restoreTabSelection(int position) {
        this.defaultCount = position;
    }

    @Override
    public void setPageFragment(int position, ScreenProvider page, ScreenFragment pageFragment) {
        Bundle bundle;
        super.setPageFragment(position, page, pageFragment);
        if (page == Screen.AUDIO_PARTS) {
            Bundle args = FragmentUtils.argsOf(pageFragment);
            Bundle arguments = getArguments();
            // Only the currently-added page receives the project id, which it needs to list that
            // project's audio.
            args.putString("argProjectId", arguments != null ? arguments.getString("argProjectId") : null);
        }
        bundle = FragmentUtils.argsOf(pageFragment);
        Bundle arguments2 = getArguments();
        // Every page receives the flag, which is false when this fragment has no arguments.
        bundle.putBoolean("argDisableOnlineOptions", arguments2 != null && arguments2.getBoolean("argDisableOnlineOptions"));
    }

    @Override
    public View findCachedView(int resId) {
        // Looks a view up in the cache first and falls back to findViewById on the root view. Only
        // views that are found are stored, so a miss is retried on the next call, and the result
        // is null while there is no root view.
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
    @Override
    public int getOffscreenPageLimit() {
        return 10;
    }
}
