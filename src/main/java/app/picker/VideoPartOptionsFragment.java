/*
 * Lists the video part types as a dialog and reports the chosen one. onCreate stores a static
 * "adding" flag on VideoPart.Type.Companion from the "argEditing" argument. getItemsCopy and
 * onItemClick read that flag afterwards, so it must be set first. A tap logs an analytics event,
 * posts "cmdExecuteAction" with this fragment's id and the type, and closes the dialog.
 */
package app.picker;

import android.os.Bundle;
import android.view.View;

import app.callbacks2.Analytics;
import app.core.FragmentUtils;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.VideoPart.Type;
import com.dorderio.app.model.VideoPart;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.core.util.HelpersKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;

public final class VideoPartOptionsFragment extends OptionsDialogFragment<Type> {
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();
    public final String screenName = "Video Part Options";

    @Override
    public String getScreenName() {
        return this.screenName;
    }

    @Override
    public List<VideoPart.Type> getItemsCopy() {
        VideoPart.Type[] types = VideoPart.Type.values();
        List s = EmptyList.INSTANCE;

        // Keep everything up to and including the last FADE (when adding) or BLANK entry
        for (int i = ArraysKt.getLastIndex(types); i > -1; --i) {
            // The scan runs from the end, so it finds the last match. If FADE is at index 3,
            // take(types, 4) keeps indices 0 to 3. If no match is found, the list stays empty.
            if (types[i] == (VideoPart.Type.Companion.isAdding() ? VideoPart.Type.FADE : VideoPart.Type.BLANK)) {
                s = ArraysKt.take(types, i + 1);
                break;
            }
        }

        // The ADD entry is removed whenever the edition check in UsageKt returns false.
        return !UsageKt.isVideoOrDorderioEdition() ? kotlin.collections.CollectionsKt.minus(s, VideoPart.Type.ADD) : s;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._$_findViewCache.clear();
    }

    @Override
    public void onItemClick(View v, int i) {
        VideoPart.Type videoPart = (VideoPart.Type) this.items.get(i);
        // 32 is the space character. The label reads "Add" or "Change", then the name from
        // HelpersKt.toLowerCaseName, then "part".
        Analytics.logSimpleEvent(((VideoPart.Type.Companion.isAdding() ? "Add" : "Change") + (char) 32 + HelpersKt.toLowerCaseName(videoPart) + (char) 32 + "part"));
        new Event("cmdExecuteAction", "", (int) FragmentUtils.getFragmentId(this), null, videoPart, null, null, null, null, null, null).post(0L);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // This flag is static and shared, so it applies to every later reader of
        // VideoPart.Type.Companion, not only this dialog.
        VideoPart.Type.Companion.setAdding(arguments != null && arguments.getBoolean("argEditing"));
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // Beta parts are shown for the Dorderio flavor without a micro app, or when either
        // Dorderio app is installed.
        VideoPart.Type.Companion.setShowBeta(UsageKt.isDorderioFlavor() && !UsageKt.getHasMicroApp() || App.DORDERIO.isInstalledFor(this) || App.DORDERIO_PRO.isInstalledFor(this));
    }

    @Override
    public View _$_findCachedViewById(int resId) {
        Map<Integer, View> _$_findViewCache = this._$_findViewCache;
        View view = _$_findViewCache.get(Integer.valueOf(resId));
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(resId);
                if (view != null) {
                    _$_findViewCache.put(Integer.valueOf(resId), view);
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void _$_clearFindViewByIdCache() {
        this._$_findViewCache.clear();
    }
}
