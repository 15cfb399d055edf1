/*
 * Base fragment for staggered-grid pickers of Media. onCreate reads the picking flow, the
 * own-elements flag and the brand-kit context from arguments. Items are kept in a static map by
 * cache key on save and read back after recreation. Each item maps to a view type (paid, asset or
 * plain) with its own layout and price label. A tap logs analytics, may finish the activity or
 * show a brand-kit toast, and then posts a selection event.
 */
package com.dorderio.app.fragments.create;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.callbacks2.Analytics;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.activity.main.EditorActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Media;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.DrawerActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;

import app.core.FragmentUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.EmptyList;

import app.editor.NestedScrollRecyclerFragment;

public abstract class MediaPickerFragment extends NestedScrollRecyclerFragment<Media> {
  /**
   * Static, so it outlives fragment instances. onSaveInstanceState writes it and getItemsCopy
   * reads it, both keyed by getDefaultCacheKey.
   */
  public static final Map<String, List<Media>> mediaCache = new LinkedHashMap();

  /**
   * Defaults to EDITOR_IMAGE. The argMediaPickingFlow argument overrides it in onCreate.
   */
  public MediaPickingFlow pickingFlow;

  public BrandKitContext brandKitContext;
  public boolean addOwnElements;
  /**
   * True only when onCreate received a saved state. It gates reading mediaCache.
   */
  public boolean hasSavedState;

  /**
   * Caches views by id for findViewByIdCached. It is cleared in onDestroyView, so views of a
   * destroyed layout are not returned.
   */
  public Map<Integer, View> viewCache41 = new LinkedHashMap<>();

  public MediaPickerFragment() {
    MediaPickingFlow mediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE;
    this.pickingFlow = mediaPickingFlow;
  }

  @Override
  public void restoreInstanceState(Bundle state) {
    super.restoreInstanceState(state);

    View recycler = getRecyclerView();
    int padding = ResourceHelper.dpToPxInt(2);
    recycler.setPadding(padding, padding, padding, padding);
    // Registers types 11 and 12, the same values getItemViewType returns for paid and asset items.
    Recycler.DefaultImpls.registerViewType(this, 11, 10);
    Recycler.DefaultImpls.registerViewType(this, 12, 10);
  }

  @Override
  public int getSpanCount() {
    return super.getSpanCount();
  }

  public final boolean isInEditor() {
    MediaPickingFlow mediaPickingFlow = this.pickingFlow;
    // Needs both an EDITOR_* flow and an EditorActivity host. For example, EDITOR_IMAGE inside a
    // DrawerActivity yields false.
    return ((mediaPickingFlow == MediaPickingFlow.EDITOR_IMAGE || mediaPickingFlow == MediaPickingFlow.EDITOR_BACKGROUND || mediaPickingFlow == MediaPickingFlow.EDITOR_VIDEO || mediaPickingFlow == MediaPickingFlow.EDITOR_AUDIO) && this.getActivity() instanceof EditorActivity);
  }

  @Override
  public RecyclerViewHolder<Media> createDefaultViewHolder(View view, int i) {
    // -1 is the pagination progress row, whose layout is progress_pagination in getLayoutRes.
    if (i == -1) {
      return super.createDefaultViewHolder(view, i);
    } else {
      return new MediaViewHolder(view);
    }
  }

  @Override
  public List<Media> getItemsCopy() {
    // Cached items are used only after a restore. Otherwise, or with no entry for the key, an
    // empty list is returned.
    List<Media> list = null;
    if (this.hasSavedState) {
      list = mediaCache.get(getDefaultCacheKey());
    }
    if (list == null) {
      list = (List) EmptyList.INSTANCE;
    }
    return list;
  }

  public void selectItem(Media media, View v, int position) {
    logSelection(media);

    boolean isInEditor = isInEditor();
    Event event;
    // Outside the editor, a non-drawer host is finished, and a drawer host shows the brand-kit
    // toast for asset items.
    if (!isInEditor) {
      if (!(getActivity() instanceof DrawerActivity)) {
        Activity activity = getActivity();
        if (activity != null)
          activity.finish();
      } else if (media.getAsset() != null) {
        FragmentActivity activity = getActivity();
        if (activity != null)
          UtilsKt.showAddedToBrandKit(activity, media.getAsset(), null);
      }
    }

    // Asset items post cmdBrandKitElementSelected with the asset; others post cmdMediaSelected
    // with the Media itself.
    if (media.getAsset() != null) {
      event = new Event("cmdBrandKitElementSelected", "", 0, null, media.getAsset(), this.brandKitContext, null, null,
          this.pickingFlow, Boolean.valueOf(this.addOwnElements), null);
    } else {
      event = new Event("cmdMediaSelected", "", 0, null, this.brandKitContext, null, null, media, this.pickingFlow,
          Boolean.valueOf(this.addOwnElements), null);
    }
    // Posted immediately in the editor and after 500 ms otherwise.
    event.post(isInEditor ? 0L : 500L);
  }

  @Override
  public int getItemViewType(int position) {
    int v = 0;
    Media base = items.get(position);
    // Paid is checked first, so a paid item that also has an asset is type 11, not 12.
    if (base.getPaid()) {
      v = 11;
    } else if (base.getAsset() != null) {
      v = 12;
    }
    return v;
  }

  public final void logSelection(Media media) {
    // Without a provider, the screen name before its last '_' is lowercased; "Stock_Photos" gives
    // "stock", and a name without '_' is used whole. Missing model or collection log as "none".
    Analytics.logEventWithDefaults(Analytics.instance, "Selected media", kotlin.collections.MapsKt.mapOf(
      new Pair<>("provider", media.getProvider() != null ? media.getProvider() : HelpersKt.toLowerCaseUs(kotlin.text.StringsKt.substringBeforeLast(getScreen().getName(), '_', getScreen().getName()))),
      new Pair<>("model", media.getModel() != null ? media.getModel() : "none"),
      new Pair<>("collection", media.getCollection() != null ? media.getCollection() : "none")), false, false, 12);
  }

  @Override
  public int getEmptyMessageRes() {
    // Video flows get the no-videos message; all other flows get the no-photos one.
    return pickingFlow.isVideo() ? R.string.you_seem_to_have_no_videos_try_another_source : R.string.you_seem_to_have_no_photos_try_another_source;
  }

  @Override
  public void setViewMargin(View v, int position) {
    // Treats the call as a tap on the item at position and forwards it to selectItem.
    selectItem(items.get(position), v, position);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    String name;
    super.onCreate(savedInstanceState);
    if (FragmentUtils.getArgs(this).containsKey("argMediaPickingFlow")) {
      name = FragmentUtils.getArgs(this).getString("argMediaPickingFlow");
      // Throws if the key is present but holds null. valueOf also throws for a name that is not a
      // MediaPickingFlow constant.
      Intrinsics.checkNotNull(name);
      this.pickingFlow = MediaPickingFlow.valueOf(name);
    }
    this.addOwnElements = FragmentUtils.getArgs(this).getBoolean("argAddOwnElements");
    // -1 marks no context and maps to null. Other values index BrandKitContext.values() by
    // ordinal, so an out-of-range value throws.
    int bkt = FragmentUtils.getArgs(this).getInt("argBrandKitContext", -1);
    this.brandKitContext = (bkt < 0) ? null : BrandKitContext.values()[bkt];
    this.hasSavedState = savedInstanceState != null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the items field itself under the key, with no copy made here.
    mediaCache.put(getDefaultCacheKey(), items);
  }

  @Override
  public int getLayoutRes(int viewType) {
    int res;

    switch (viewType) {
      case -1:
        res = super.getLayoutRes(viewType);
        res = R.layout.progress_pagination;
        break;
      case 11:
        res = R.layout.item_image_locked;
        break;
      case 12:
        res = R.layout.item_image_unlocked;
        break;
      default:
        res = R.layout.item_image;
        break;
    }

    return res;
  }

  @Override
  public View findViewByIdCached(int id) {
    View v;

    // Caches only views that are found. It returns null with no cached view if the root view is
    // absent or the id is not in it.
    v = viewCache41.get(id);
    if (v == null) {
      View view = getView();
      if (view != null && (v = view.findViewById(id)) != null) {
        viewCache41.put(id, v);
      }
    }

    return v;
  }

  @Override
  public void clearViewCache() {
    viewCache41.clear();
  }

  @Override
  public boolean isStaggered() {
    return true;
  }

  public boolean shouldTagItems() {
    return false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Runs after super.onDestroyView(), so cached views are dropped once the view is torn down.
    clearViewCache();
  }

  public final class MediaViewHolder extends BaseItemHolder {
    public final ImageView image;
    public final TextView priceLabel;

    public MediaViewHolder(View v) {
      super(v, true);

      View image = v.findViewById(R.id.ivImage);
      this.image = (ImageView) image;

      View tvLocked = v.findViewById(R.id.tvLocked);
      // Layouts without a tvLocked TextView leave this null, and each label branch in bindItem
      // checks for that.
      this.priceLabel = (TextView) (tvLocked instanceof TextView ? tvLocked : null);
    }

    @Override
    public void bindItem(int position, Media item) {
      Media item2 = (Media) item;

      // Cache key "photos" at position 3 gives the transition name "photos_3".
      image.setTransitionName(MediaPickerFragment.this.getDefaultCacheKey() + "_" + position);
      if (MediaPickerFragment.this.shouldTagItems())
        image.setTag(item2);

      // Label priority is formatted price, then the company plan label for subscription items,
      // then the capitalized model for business upsell, and otherwise the pro_plus string.
      if (item2.getPriceCode() != null) {
        TextView textView = this.priceLabel;
        if (textView != null)
          textView.setText(item2.getFormattedPrice());
      } else if (item2.getIncludedInSubscription()) {
        TextView textView = this.priceLabel;
        if (textView != null)
          textView.setText(UsageKt.getActiveCompanyOrDefault().getPlanLabel());
      } else if (item2.getBusinessUpsell()) {
        TextView textView = this.priceLabel;
        if (textView != null) {
          String model = item2.getModel();
          // Business-upsell items must carry a model, otherwise binding throws here.
          Intrinsics.checkNotNull(model);
          textView.setText(HelpersKt.capitalizeFirst(model));
        }
      } else {
        TextView textView = this.priceLabel;
        if (textView != null)
          textView.setText(R.string.pro_plus);
      }

      // Once laid out, the row loads the thumbnail (else the full image), cropped to its cell.
      String url = item2.getThumbUrl() != null ? item2.getThumbUrl() : item2.getUrl();
      // The URL is resolved before whenLaidOut, and the load runs only once the row is laid out,
      // when its cell size is known for fit and centerCrop.
      whenLaidOut(position, () -> {
        loadImageUrl(url, image, null, (recycler, request) -> {
          request.fit().centerCrop();
          return Unit.INSTANCE;
        }, null);
        return Unit.INSTANCE;
      });
    }
  }
}
