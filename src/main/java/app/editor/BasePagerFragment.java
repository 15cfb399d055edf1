/*
 * A pager screen that restores the last selected tab for each screen from preferences and saves it
 * again on every page change. It also reads a JSON restrictions object from its arguments. Each
 * page fragment it sets up receives the nested-scroll lock flag and the restrictions as arguments.
 * A lock value that arrives as an event is stored and posted again whenever a page fragment is
 * set. Views found by id are cached until the view is destroyed.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks2.Analytics;
import app.core.FragmentUtils;
import app.display.PreferencesKt;
import app.display.ScreenProvider;
import com.dorderio.core.util.Extensions;
import app.util.MapHelpers;
import kotlin.jvm.internal.Intrinsics;

public abstract class BasePagerFragment extends PagerScreenFragment {
    /**
     * Holds views found by findCachedViewById, keyed by view id. It belongs to the current view
     * only and is emptied in onDestroyView.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer,View>();

    /**
     * Read from the arguments in onCreate and handed on to each page. It is separate from
     * nestedScrollingLock below.
     */
    public boolean nestedScrollingLocked;
    /**
     * Stays null until a lock event arrives. A null value means setPageFragment posts no event.
     */
    public Boolean nestedScrollingLock;

    /**
     * Stays an empty object unless onCreate finds argRestrictions in the arguments.
     */
    public JSONObject restrictions = new JSONObject();

    /**
     * Looks the function name up in restrictions through UtilsKt.getBooleanOrTrue.
     */
    public final boolean hasRestriction(String function) {
        return UtilsKt.getBooleanOrTrue(restrictions, function);
    }

    /**
     * The field initializer calls getCurrentPage while the fragment is being constructed.
     * restoreTabSelection can later replace the value.
     */
    public int lastTab = getCurrentPage(); // Fallback tab when none was saved for this screen

    @Override
    public int getInitialPage() {
        // The key is made per screen: a screen whose string form is S is stored under
        // "prefsKeyLastTabFor_S". The saved tab wins, and lastTab is used only when nothing was
        // saved for that key.
        return UsageKt.getPrefs().getInt("prefsKeyLastTabFor_" + getScreen(), lastTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Defaults to true both when there are no arguments and when the key is absent.
        nestedScrollingLocked = arguments != null ? arguments.getBoolean("cmdToggleNestedScrollingLock", true) : true;

        Bundle restrictionArguments = getArguments();
        // The double negation reduces to "arguments exist and contain argRestrictions". Only the
        // arguments are read here, never a saved instance state.
        if ((restrictionArguments == null || !restrictionArguments.containsKey("argRestrictions")) == false) {
            String restrictionsJson = FragmentUtils.getArgumentsBundle(this).getString("argRestrictions");
            // The stored value must be non-null, otherwise this throws before any parsing.
            Intrinsics.checkNotNull(restrictionsJson);
            try {
                restrictions = new JSONObject(restrictionsJson);
            } catch (JSONException e) {
                // sneakyThrow itself throws the JSONException without wrapping it, so a malformed
                // restrictions string ends onCreate with that exception.
                throw sneakyThrow(e);
            }
        }
    }

    public void onEventMainThread(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");

        // Only the nested-scroll lock command is handled. Its flag must be non-null or the check
        // throws.
        if (Intrinsics.areEqual(event.getCommand(), "cmdToggleNestedScrollingLock")) {
            Boolean flag = event.getFlag();
            Intrinsics.checkNotNull(flag);
            // The value is only stored here. It reaches pages when setPageFragment next posts it.
            this.nestedScrollingLock = flag;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Analytics are logged only for a real change of tab. For example, a screen name "Pull Out
        // Text" and a page named "Fonts" log "Switched Text tab" with tab "fonts".
        if (position != getCurrentPage()) {
            String name = getScreenName();
            Intrinsics.checkNotNull(name);
            Analytics.logEvent("Switched " + kotlin.text.StringsKt.removePrefix(name, "Pull Out ") + " tab", MapHelpers.singleEntryMap("tab", HelpersKt.toLowerCaseUs(getPageItems().get(position).getName())));
        }

        // The default pager handling runs after the comparison above, so that comparison sees the
        // page that was current before this call.
        Pager.DefaultImpls.onPageSelected(this, position);

        // Saved under the same per-screen key that getInitialPage reads, so reopening the screen
        // returns to this tab.
        PreferencesKt.putInt2(UsageKt.getPrefs(), "prefsKeyLastTabFor_" + getScreen(), position);
    }

    @Override
    public void restoreTabSelection(int position) {
        // This value only matters as the fallback in getInitialPage when no tab was saved in
        // preferences.
        lastTab = position;
    }

    @Override
    public void setPageFragment(int position, ScreenProvider page, ScreenFragment pageFragment) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(pageFragment, "pageFragment");

        // The restrictions go across as a JSON string. The page's own onCreate parses it back from
        // argRestrictions.
        Extensions.withArgs(pageFragment, new Pair[]{
                new Pair<String, Boolean>("cmdToggleNestedScrollingLock", nestedScrollingLocked),
                new Pair<String, String>("argRestrictions", restrictions.toString())});

        // An event is built only after a lock value has been received. It is posted again so the
        // page can receive the current lock state.
        Event nestedScrollingLockCommand = nestedScrollingLock == null ? null : new Event("cmdToggleNestedScrollingLock", "", 0, null, null, null, null, null, null, nestedScrollingLock, null);

        if (nestedScrollingLockCommand != null) {
            nestedScrollingLockCommand.post(200L);
        }
    }

    @Override
    public View findCachedViewById(int id) {
        // A miss is not cached, so an id with no matching view is searched again on every call.
        View cachedVal = viewCache.get(id);
        if (cachedVal == null) {
            // Before the view exists, or after it is gone, this returns null and caches nothing.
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

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cached views belong to the destroyed view hierarchy, so they must not outlive it.
        clearViewCache();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
