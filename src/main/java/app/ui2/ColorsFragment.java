/*
 * Shows a staggered grid of colour swatches and decides what a tap or long press on a swatch does.
 * onCreate reads the fragment arguments into the colour type, brand kit context and optional
 * palette. getItemsCopy supplies the colours, and ColorViewHolder paints each swatch.
 * handleColorClick either returns the colour to the caller, opens a popup menu of actions, or
 * copies the hex string. onEventMainThread keeps the palette and its argument in step with palette
 * update events.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import app.core.AppLogger;
import app.core.FragmentUtils;
import app.display.ResourceHelper;
import app.display.ScreenProvider;
import app.menu.IconPopupMenu;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.ColorItemMenuListener;
import com.dorderio.app.fragments.editor.ColorsType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.BrandKitPalette;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.colorPicker;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.fragment.RecyclerListFragment2;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;

import org.json.JSONObject;

public final class ColorsFragment extends RecyclerListFragment2<Integer> {
    public static final int DEFAULT_INDEX = 0;

    /**
     * When true, a colour returned to the caller is also added to the recent colours.
     */
    public boolean showBrandKit = true;
    public ColorsType colorsType = ColorsType.RECENT;
    public BrandKitContext brandKitContext = BrandKitContext.Companion.getDefaultContext();
    /**
     * Set in onCreate: it is true only for the RECENT type, and it decides whether the Remove item
     * stays in the popup menu.
     */
    public boolean recentOnly = true;
    /**
     * Palette parsed from the argPalette argument; it is null when none is passed or after a
     * removal event.
     */
    public BrandKitPalette brandKitPalette;

    public final class ColorViewHolder extends RecyclerListFragment2<Integer>.BaseItemHolder {
        public final CardView colorCircle;

        public ColorViewHolder(View item) {
            super(item, true);
            this.colorCircle = item.findViewById(R.id.cvCircle);
        }

        @Override
        public void bindItem(int ix, Integer itemData) {
            int item = ((Number) itemData).intValue();
            colorCircle.setCardBackgroundColor(item);
        }
    }

    @Override
    public int getItemSpacing() {
        return ResourceHelper.dpToPxInt(2);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        Recycler.DefaultImpls.onViewCreated(this, savedInstanceState);

        if (isScrollListenerNeeded())
            Recycler.DefaultImpls.setupScrollListener(this);

        // Registers the recycler under a test key chosen by colour type. EXTRACTED and DESIGN
        // share one key, and any type without a case leaves test null, so nothing is registered.
        TestKey test = null;
        switch (colorsType) {
            case RECENT -> test = colorPicker.colorList.recent.INSTANCE;
            case EXTRACTED, DESIGN -> test = colorPicker.colorList.inDesign.INSTANCE;
            case DEFAULT -> test = colorPicker.colorList.more.INSTANCE;
        }

        if (test != null)
            test.set(getRecyclerView());

        getRecyclerView().setPadding(ResourceHelper.dpToPxInt(12), ResourceHelper.dpToPxInt(8), ResourceHelper.dpToPxInt(12), ResourceHelper.dpToPxInt(8));
    }

    public final boolean canAddColorToBrandKit() {
        // This is false when there is no palette or the palette has no colour list; a palette
        // already holding 6 or more colours is full.
        boolean hasFewerThanSixColors = brandKitPalette != null && brandKitPalette.getColors() != null ? brandKitPalette.getColors().size() < 6 : false;

        // Company contexts also need the assets_manage feature; without it, adding is refused even
        // when the palette has room.
        if (!hasFewerThanSixColors || brandKitContext.isCompany() && !UtilsKt.isFeatureEnabled("assets_manage"))
            return false;

        return true;
    }

    /**
     * A short click inside placeholder setup or the editor returns the colour and finishes the
     * activity. Otherwise, the popup menu opens when the colour can be added or the list is recent
     * colours. In every remaining case the hex string is copied.
     */
    public final void handleColorClick(View v, int index, boolean longClick) {
        int colorInt = ((Number) items.get(index)).intValue();
        if (!longClick && (brandKitContext.isPlaceholderSetup() || brandKitContext.isEditor())) {
            if (showBrandKit)
                UtilsKt.addRecentColor(colorInt);

            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("item", colorInt));
            }
            activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (canAddColorToBrandKit() || recentOnly) {
            String colorStr = ResourceHelper.toHexString(colorInt);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            IconPopupMenu menu = new IconPopupMenu(activity, v);
            menu.setTitleResIds(new Pair<>(R.id.delete, R.string.remove));
            menu.setItemIds(new int[]{
                    R.id.copy,
                    R.id.add_to_brand_kit,
                    R.id.delete
            });
            menu.inflate(R.menu.color);

            final MenuItem menuItemCopy = menu.getMenu().findItem(R.id.copy);
            colorPicker.button.copy.INSTANCE.set(menuItemCopy);
            // The copy entry is titled with the colour's own hex string, so the menu shows the
            // value that will be copied.
            menuItemCopy.setTitle(colorStr);

            if (canAddColorToBrandKit()) {
                final MenuItem addToBrandKit = menu.getMenu().findItem(R.id.add_to_brand_kit);
                colorPicker.button.addToBrandKit.INSTANCE.set(addToBrandKit);
                // Prefer the palette name, fall back to its id
                Object arg = brandKitPalette.name != null ? brandKitPalette.name : brandKitPalette.getPaletteId();
                addToBrandKit.setTitle(ResourceHelper.getStringWithArgs(R.string.add_to_s, arg));
            } else {
                // Without room or permission, the add entry is removed rather than shown.
                menu.getMenu().removeItem(R.id.add_to_brand_kit);
            }

            if (recentOnly) {
                final MenuItem remove = menu.getMenu().findItem(R.id.delete);
                colorPicker.button.remove.INSTANCE.set(remove);
            } else {
                // Remove is offered only for recent colours; other lists drop the entry.
                menu.getMenu().removeItem(R.id.delete);
            }

            menu.setOnMenuItemClickListener(new ColorItemMenuListener(this, colorStr, colorInt));
            menu.show();
        } else {
            FragmentActivity activity2 = getActivity();
            if (activity2 != null) {
                AppLogger.copyToClipboardWithLabelRes(
                        activity2, ResourceHelper.toHexString(colorInt), R.string.colors, R.string.color_copied_to_clipboard, R.string.error
                );
            }

        }

    }

    public final Screen screen = Screen.COLORS;

    @Override
    public ScreenProvider getScreen() {
        return screen;
    }

    @Override
    public boolean isStaggered() {
        return true;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_static_list;
    }

    @Override
    public int getLayoutRes(int viewType) {
        return R.layout.item_color;
    }

    @Override
    public void refreshFromNetwork() {
    }

    @Override
    public RecyclerViewHolder createDefaultViewHolder(View v, int viewType) {
        return new ColorViewHolder(v);
    }

    @Override
    public List<Integer> getItemsCopy() {
        // An explicit argColors list wins. Only when it is absent does the colour type choose
        // between the recent colours and the default colours.
        List list = FragmentUtils.getArgs(this).getIntegerArrayList("argColors");
        if (list == null) {
            list = colorsType == ColorsType.RECENT ? UtilsKt.getRecentColors() : ColorsType.getDefaultColors();
        }
        return list;
    }

    /**
     * Routes this callback to the long-press path of handleColorClick.
     */
    @Override
    public void bindItemView(View v, int index) {
        handleColorClick(v, index, true);
    }

    /**
     * Routes this callback to the short-click path of handleColorClick.
     */
    @Override
    public void setViewMargin(View v, int index) {
        handleColorClick(v, index, false);
    }

    @Override
    public int getSpanCount() {
        // The 24 dp subtracted matches the 12 dp left and right padding set in onCreate2. Each
        // cell is the diameter plus a margin on both sides. For example, 1008 px of width, a 120
        // px diameter and 12 px margins give 1008 / 144 = 7 columns.
        int screenWidth = getDisplaySize().x - ResourceHelper.dpToPxInt(24);
        int diameter = ResourceHelper.getDimenPixelSize(R.dimen.color_circle_diameter);
        int xMargin = ResourceHelper.getDimenPixelSize(R.dimen.color_circle_margin);

        return (screenWidth / (diameter + (xMargin * 2)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // JSONException from the palette argument is rethrown unchecked
        try {
            super.onCreate(savedInstanceState);

            showBrandKit = FragmentUtils.getArgs(this).getBoolean("argShowBrandKitAndAddToRecent", showBrandKit);
            // The argument index is used as an ordinal into ColorsType, so it must lie within the
            // enum's range.
            colorsType = ColorsType.values()[FragmentUtils.getArgIndex(this)];

            if (FragmentUtils.getArgs(this).containsKey("argBrandKitContext")) {
                brandKitContext = BrandKitContext.values()[FragmentUtils.getArgs(this).getInt("argBrandKitContext")];
            }

            String paletteJson = FragmentUtils.getArgs(this).getString("argPalette");
            brandKitPalette = paletteJson != null ? new BrandKitPalette(new JSONObject(paletteJson)) : null;
            recentOnly = colorsType == ColorsType.RECENT;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final void onEventMainThread(Event event) {
        // Only palette update events are handled; every other command is ignored.
        if (!Objects.equals(event.getCommand(), "cmdBrandKitPaletteUpdated")) {
            return;
        }

        if (getArguments() != null) {
            // Only fragments opened for a palette react, and only when the event carries a palette
            // with the same id as the current one.
            boolean containsBrandKitPalette = getArguments().containsKey("argPalette");
            if (containsBrandKitPalette) {
                BrandKitPalette updatedCollection = event.getData() instanceof BrandKitPalette ? (BrandKitPalette) event.getData() : null;
                if (updatedCollection != null && (brandKitPalette != null ? updatedCollection.getPaletteId() == brandKitPalette.getPaletteId() : false)) {
                    if (Objects.equals(Boolean.TRUE, event.getFlag())) {
                        if (getArguments() != null) {
                            getArguments().remove("argPalette");
                        }
                        brandKitPalette = null;
                    } else {
                        if (getArguments() != null) {
                            // Storing the updated JSON back into the arguments means a later
                            // onCreate parses the new palette rather than the old one.
                            getArguments().putString("argPalette", updatedCollection.toJsonWithIds().toString());
                        }
                        brandKitPalette = updatedCollection;
                    }
                }
            }
        }
    }

    public Map<Integer, View> viewCache85 = new LinkedHashMap<>();

    @Override
    public View _$_findCachedViewById(int id) {
        // On a miss, the id is looked up in the root view. Only found views are cached, so a miss
        // is retried on the next call. Null is returned while there is no root view.
        Map<Integer, View> viewCache85 = this.viewCache85;

        View view = viewCache85.get(id);
        if (view == null) {
            View root = this.getView();
            view = root != null ? root.findViewById(id) : null;
            if (view != null) {
                viewCache85.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        viewCache85.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cache is cleared after the view is destroyed, so it never hands out views from an
        // old layout.
        viewCache85.clear();
    }
}
