/*
 * Offers the actions that apply to one scheduled post. The post arrives as JSON under "item" in
 * onCreate, and each Action is filtered against it when the list is built. A tap posts a
 * "cmdExecuteAction" event carrying the action and the post, then closes the dialog.
 */
package app.picker;

import android.os.Bundle;
import android.view.View;

import app.core.AppLogger;
import app.display.ResourceHelper;
import com.dorderio.app.model.Event;
import app.model.ScheduledPost;
import app.util.BillingUtils;
import com.dorderio.app.widget.Action;
import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.core.util.HelpersKt;
import com.google.gson.reflect.TypeToken;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScheduledPostOptionsFragment extends OptionsDialogFragment<Action> {
    /**
     * Set in onCreate only when "item" parses. Otherwise it stays null and is still passed to each
     * filter and to the click event.
     */
    public ScheduledPost post;
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();
    public final String screenName = "Scheduled Post Options";

    @Override
    public String getScreenName() {
        return this.screenName;
    }

    @Override
    public List<Action> getItemsCopy() {
        try {
            Action[] actions = Action.values();

            List<Action> outputList = new ArrayList<>();
            for (Action action : actions) {
                Function1<ScheduledPost, Boolean> all = action.d();
                // Each Action is kept only when invoking the function returned by its d() with the
                // post yields true, so the list keeps enum order.
                Object objectInvoke = all.invoke(this.post);
                if (((Boolean) objectInvoke).booleanValue()) {
                    outputList.add(action);
                }
            }
            return outputList;
        } catch (Throwable t) {
            AppLogger.logError(t);
            dismiss();
        }

        return (List) EmptyList.INSTANCE;
    }

    @Override
    public void onItemClick(View v, int i) {
        // The post travels with the action so the receiver knows which scheduled post to act on.
        new Event("cmdExecuteAction", "", 0, null, this.items.get(i), this.post, null, null, null, null, null).post(0L);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            ScheduledPost scheduledPost = HelpersKt.getJsonExtra(arguments, "item", new TypeToken<ScheduledPost>() {
            });
            if (scheduledPost != null) {
                this.post = scheduledPost;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._$_findViewCache.clear();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        // Adds 8dp of bottom padding to the list, converted to pixels for the current display.
        BillingUtils.setBottomPadding(getRecyclerView(), ResourceHelper.dpToPxInt(8));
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
