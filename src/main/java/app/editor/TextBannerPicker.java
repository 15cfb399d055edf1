/*
 * Element picker that lists the StandardText styles ahead of text stickers fetched from
 * api/search/stickers. setCachedItems prepends one text EditorElement per StandardText.
 * getItemViewType gives those leading positions type 10, so they get the standard-text layout and
 * TextHolder. parseElements turns the JSON results into sticker elements. The argAddOwnElements
 * argument read in onCreate, together with two function-restriction checks, decides whether
 * loading, getItemsCopy and markLoaded defer to the base class.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.editor.ElementPicker;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.model.MarketplaceItem;
import com.dorderio.app.model.Size;
import com.dorderio.app.model.StandardText;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.textPicker;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.fragment.RecyclerListFragment2;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.display.ScreenProvider;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import app.reflection.JavaHelpers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pullout used to add predesigned text elements.
 */
public final class TextBannerPicker extends ElementPicker {
    /**
     * When true, the loading checks, getItemsCopy and markLoaded skip the base behaviour, and a
     * static list layout is used.
     */
    public boolean addOwnElements;
    /**
     * Views found by findCachedView, keyed by resource id. The map is emptied in onDestroyView so
     * views from a destroyed layout are not returned.
     */
    public Map<Integer, View> viewCache96;

    public final Screen screen = Screen.TEXT_BANNER_PICKER;

    @Override
    public ScreenProvider getScreen() {
        return screen;
    }

    public TextBannerPicker() {
        super();
        viewCache96 = new LinkedHashMap<>();
    }

    @Override
    public boolean isLoading() {
        // Reports loading only when own-element mode is off, the base class is loading, and both
        // functions are restricted.
        return !addOwnElements && super.isLoading() && isFunctionRestricted("vector_add") && isFunctionRestricted("function_use_dorderio_vector");
    }

    @Override
    public void setCachedItems(Collection<? extends MarketplaceItem> collection) {
        // A null collection stays null, so the base class receives null and no standard texts.
        List heads = null;
        if (collection != null) {
            // The standard texts always come first
            StandardText[] standardTexts = StandardText.values();
            Collection<EditorElement> textElements = new ArrayList<EditorElement>(standardTexts.length);
            for (StandardText standardText : standardTexts) {
                // Each standard text becomes a text element whose id is its enum name, such as
                // HEADING.
                String v = standardText.name();
                EditorElement editorElement = new EditorElement(v, ElementType.text);
                textElements.add(editorElement);
            }
            // The standard texts come before the collection's items, so every position below the
            // StandardText count maps to StandardText.values()[position].
            heads = CollectionsKt.plus((Collection) textElements, (Iterable) collection);
        }
        super.setCachedItems(heads);
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        super.restoreInstanceState(bundle);
        // Registers the recycler view under the test key for the text banner list.
        textPicker.textBannerList.INSTANCE.set(getRecyclerView());
    }

    @Override
    public RecyclerViewHolder<MarketplaceItem> createDefaultViewHolder(View v, int type) {
        // Type 10 marks a standard-text row, as assigned in getItemViewType.
        return type == 10 ? new TextHolder(v) : super.createDefaultViewHolder(v, type);
    }

    /**
     * Empty override: this picker fetches no categories.
     */
    @Override
    public void fetchCategories() {
    }

    @Override
    public List<MarketplaceItem> getItemsCopy() {
        // Returns the base items only under the same condition that markLoaded uses; otherwise it
        // returns an empty list.
        return !addOwnElements && isFunctionRestricted("vector_add") && isFunctionRestricted("function_use_dorderio_vector") ? super.getItemsCopy() : (List) EmptyList.INSTANCE;
    }

    @Override
    public int getLayoutRes() {
        // Own-element mode uses the static list layout instead of the base layout.
        return addOwnElements ? R.layout.fragment_static_list : super.getLayoutRes();
    }

    @Override
    public int getItemViewType(int position) {
        // The first StandardText.values().length positions are the prepended standard texts,
        // matching setCachedItems.
        return position < StandardText.values().length ? 10 : super.getItemViewType(position);
    }

    @Override
    public void onLoadingStateChanged(boolean z) {
        // Fetches active text stickers before passing the state change on to the base class.
        fetchElements(z, "api/search/stickers", "&where[active]=1&where[isText]=1");
        super.onLoadingStateChanged(z);
    }

    @Override
    public int getEmptyMessageRes() {
        // When pagination is not allowed, the empty state shows a sign-in prompt instead of the
        // base message.
        return isPaginationAllowed() ? super.getEmptyMessageRes() : R.string.sign_in_to_gain_free_access_to_our_selection_of_customizable_text_banners;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle mutableBundle = getArguments();
        // Defaults to false when the fragment has no arguments.
        addOwnElements = mutableBundle != null ? mutableBundle.getBoolean("argAddOwnElements") : false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public int getItemLayoutRes(int type) {
        return type == 10 ? R.layout.item_standard_text : super.getItemLayoutRes(type);
    }

    @Override
    public List<EditorElement> parseElements(JSONArray jsonArray, JSONObject jsonObject, boolean z) {
        try {
            // Walks indices 0 to length - 1 (the end is excluded) and collects each JSON object.
            Iterable indices = JavaHelpers.until(0, jsonArray.length());
            Collection<JSONObject> jsonObjects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator<Integer> iterator = indices.iterator();
            while (iterator.hasNext()) {
                int it = iterator.next();
                JSONObject jSONObject = jsonArray.getJSONObject(it);
                jsonObjects.add(jSONObject);
            }
            // Only stickers with an image can be shown
            Collection<JSONObject> withUrl = new ArrayList<>();
            for (JSONObject item : jsonObjects) {
                // Items without a url are dropped before conversion.
                if (HelpersKt.optStringOrNull(item, "url", null) != null) {
                    withUrl.add(item);
                }
            }
            List<EditorElement> elements = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(withUrl, 10));
            for (JSONObject item : withUrl) {
                // getString and getInt throw a JSONException when id, name, width, height or url
                // is missing. The catch rethrows it unchecked, so one bad item fails the whole
                // parse.
                String v = item.getString("id");
                ElementType elementType = ElementType.sticker;
                EditorElement editorElement = new EditorElement(v, elementType);
                editorElement.setDescription(item.getString("name"));
                EditorElement elementData = editorElement;
                elementData.setSize(new Size(item.getInt("width"), item.getInt("height")));
                elementData.setThumbUrl(item.getString("url"));
                // The url is set to the element id, while the image url is kept as the thumbnail.
                elementData.setUrl(elementData.getId());
                elements.add(elementData);
            }
            return elements;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void markLoaded() {
        if (!addOwnElements && isFunctionRestricted("vector_add") && isFunctionRestricted("function_use_dorderio_vector")) {
            super.markLoaded();
        } else {
            // Otherwise only the loading state is cleared, through Recycler's default
            // implementation, instead of the base markLoaded.
            Recycler.DefaultImpls.clearLoading(this);
        }
    }

    /**
     * Returns the cached view for resId, or looks it up in the fragment's root view and caches a
     * hit. A miss, or a missing root view, returns null and caches nothing, so later calls look
     * again.
     */
    public View findCachedView(int resId) {
    	Map<Integer, View> map = this.viewCache96;
    	View view = map.get(Integer.valueOf(resId));
    	if (view == null) {
    		View root = getView();
    		if (root != null) {
    			view = root.findViewById(resId);
    			if (view != null)
    				map.put(Integer.valueOf(resId), view);
    			else
    				view = null;
    		} else
    			view = null;
    	}
    	return view;
    }

    @Override
    public void clearViewCache() {
        this.viewCache96.clear();
    }

    // Rethrows checked JSON exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so the original throwable propagates as is.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Row holder for the standard-text entries, created for view type 10.
     */
    public final class TextHolder extends RecyclerListFragment2<MarketplaceItem>.BaseItemHolder {
        public final TextView textView;

        public TextHolder(View view) {
            super(view, true);
            View findViewById = view.findViewById(R.id.tvText);
            this.textView = (TextView) findViewById;
        }

        @Override
        public void bindItem(int i, MarketplaceItem marketplaceItem) {
            // The adapter position indexes StandardText directly; this holds because the standard
            // texts sit at the start of the list.
            StandardText standardText = StandardText.values()[i];
            JavaHelpers.setText(this.textView, standardText.getText());
            this.textView.setTextSize(standardText.getTextSize());
            TestKey key;
            // Tags the row with the test key of its style. A StandardText other than these three
            // throws.
            switch (standardText) {
                case HEADING:
                    key = textPicker.button.addHeading.INSTANCE;
                    break;
                case SUBHEADING:
                    key = textPicker.button.addSubheading.INSTANCE;
                    break;
                case BODY:
                    key = textPicker.button.addBodyText.INSTANCE;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            key.set(itemView);
        }
    }
}
