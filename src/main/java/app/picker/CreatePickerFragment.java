/*
 * Shows the CreateFlow values whose isDisplayed check passes, as an options grid, and turns a tap
 * into a cmdExecuteAction event. getItemsCopy supplies the filtered list, and getItemViewType with
 * getLayoutRes gives beta flows their own item layout. setViewMargin handles the tap: it logs the
 * choice to Analytics, posts the event with the fragment's long argument narrowed to int, then
 * dismisses. findCachedView memoizes lookups in viewCache, and both onDestroyView and clearViews
 * empty it.
 */
package app.picker;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.AppFlags;
import com.dorderio.app.model.CreateFlow;
import com.dorderio.app.model.Event;
import com.dorderio.core.fragment.OptionItem;
import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import app.callbacks2.Analytics;
import kotlin.jvm.internal.Intrinsics;
import app.display.ResourceHelper;
import app.core.FragmentUtils;
import com.dorderio.core.util.CommonUtils;
import kotlin.collections.MapsKt;

public final class CreatePickerFragment extends OptionsDialogFragment<CreateFlow> {
  public final String title = "Create Picker";

  public Map<Integer, View> viewCache = new LinkedHashMap();

  /**
   * Fewer than four items get one column each. From four items on, the count is half the items
   * rounded up, capped at 3, or at 4 when AppFlags.wideLayout is set; 7 items give ceil(3.5) = 4,
   * capped to 3 on a normal layout.
   */
  @Override
  public final int getSpanCount() {
    int size = getItemsCopy().size();
    if (size >= 4)
      return Math.min(CommonUtils.roundToInt(Math.ceil(size / 2.0)), !AppFlags.wideLayout ? 3 : 4);
    return size;
  }

  @Override
  public final int getTitleRes() {
    return R.string.create_new;
  }

  @Override
  public final String getScreenName() {
    return this.title;
  }

  @Override
  public final List getItemsCopy() {
    // The list is rebuilt on every call by invoking each flow's isDisplayed function, so results
    // can differ between calls.
    CreateFlow[] flows = CreateFlow.values();
    ArrayList list = new ArrayList();
    byte index = 0;
    int count = flows.length;
    while (index < count) {
      CreateFlow createFlow = flows[index];
      if (((Boolean)createFlow.isDisplayed().invoke()).booleanValue())
        list.add(createFlow);
      index++;
    }
    return list;
  }

  @Override
  public final int getItemViewType(int position) {
    // Reads the base class's items list rather than a fresh copy; view type 1 marks beta flows and
    // selects item_option_grid_beta.
    return items.get(position).getBeta() ? 1 : 0;
  }

  @Override
  public final void setViewMargin(View v, int position) {
    Intrinsics.checkNotNullParameter(v, "v");
    CreateFlow createFlow = items.get(position);
    Analytics analytics = Analytics.INSTANCE;
    String option = HelpersKt.analyticsName(createFlow);
    Analytics.logEvent("Selected create flow", MapsKt.mapOf(new Pair("option", option)));
    long l = FragmentUtils.getLongArgument(this);
    // Narrowing drops the high 32 bits, so long arguments outside the int range wrap.
    int j = (int)l;
    Event event = new Event("cmdExecuteAction", "", j, null, createFlow, null, null, null, null, null, null);
    event.post(0L);
    dismiss();
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    this.viewCache.clear();
  }

  @Override
  public final void initContent(Bundle bundle) {
    super.initContent(bundle);
    CommonUtils.applyPadding(getRecyclerView(), ResourceHelper.dpToPxInt(8));
  }

  @Override
  public final int getLayoutRes(int viewType) {
    return (viewType == 1) ? R.layout.item_option_grid_beta : super.getLayoutRes(viewType);
  }

  @Override
  public final View findCachedView(int id) {
    // Only successful lookups are cached. A missing id, or a fragment with no view yet, returns
    // null and is looked up again on the next call.
    Map<Integer, View> map = this.viewCache;
    View view = map.get(Integer.valueOf(id));
    if (view == null) {
      view = getView();
      if (view != null) {
        view = view.findViewById(id);
        if (view == null) {
          view = null;
        } else {
          map.put(Integer.valueOf(id), view);
        }
      } else {
        view = null;
      }
    }
    return view;
  }

  @Override
  public final void clearViews() {
    this.viewCache.clear();
  }

  @Override
  public final int iconForItem(int position, CreateFlow item) {
    CreateFlow createFlow = (CreateFlow)item;
    // Every item gets the same iconInactive attribute, whatever its position or flow.
    return R.attr.iconInactive;
  }
}
