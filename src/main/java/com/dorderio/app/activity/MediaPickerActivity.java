/*
 * Serves as the base for the image, video and audio picker screens. A subclass supplies the
 * MediaPickingFlow, and this class derives from it the screen key, the title, the test keys bound
 * to the search views, and the flow argument passed to each page fragment. The flow is read from
 * the argMediaPickingFlow extra before the base onCreate runs. The OnlineSearchBox helpers reach
 * the search box, clear button and settings button through a view cache. Events go first to the
 * search-string handler and then to the shared event handler.
 */
package com.dorderio.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.core.FragmentUtils;

import app.display.ScreenProvider;

import app.reflection.JavaHelpers;


import com.dorderio.app.fragments.editor.OnlineSearchBox;
import com.dorderio.app.fragments.editor.PersistentPagerActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.view.ImageView;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public abstract class MediaPickerActivity extends PersistentPagerActivity implements OnlineSearchBox {
    public abstract MediaPickingFlow getPickingFlow();
    public abstract void setPickingFlow(MediaPickingFlow pickingFlow);

    @Override public int getLayoutId() {
        return R.layout.activity_media_picker;
    }

    @Override public String getScreenKey() {
        // Video is checked first, then audio, then the three LIBRARY_* image flows; any other flow
        // gets "Photo Picker". Example: VIDEO gives "Video Picker" and EDITOR_IMAGE gives "Photo
        // Picker".
        return getPickingFlow().isVideo() ? "Video Picker" : getPickingFlow().isAudio() ? "Audio Picker" : (getPickingFlow() == MediaPickingFlow.LIBRARY_LOGO) ? "Photo Picker for Logo" : (getPickingFlow() == MediaPickingFlow.LIBRARY_ICON) ? "Photo Picker for Icon" : (getPickingFlow() == MediaPickingFlow.LIBRARY_BACKGROUND) ? "Photo Picker for Background" : "Photo Picker";
    }

    @Override public int getSearchHintRes(int pageTitleRes, ScreenProvider item) {
        // pageTitleRes is ignored; the hint depends only on the page item.
        return OnlineSearchBox.DefaultImpls.getSearchHint(item);
    }

    @Override public View getClearButton() {
        return (ImageView) findViewCached(R.id.bClear);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that base creation already sees the requested flow. A
        // value that is not a constant name makes valueOf throw.
        if (getIntent().hasExtra("argMediaPickingFlow"))
            setPickingFlow(MediaPickingFlow.valueOf(getIntent().getStringExtra("argMediaPickingFlow")));

        super.onCreate(savedInstanceState);

        // Uses the same branch order as the screen key. Example: LIBRARY_ICON gives
        // R.string.elements, and EDITOR_BACKGROUND falls through to R.string.images.
        setTitle(getPickingFlow().isVideo() ? R.string.videos : getPickingFlow().isAudio() ? R.string.audio : (getPickingFlow() == MediaPickingFlow.LIBRARY_LOGO) ? R.string.logos : (getPickingFlow() == MediaPickingFlow.LIBRARY_ICON) ? R.string.elements : (getPickingFlow() == MediaPickingFlow.LIBRARY_BACKGROUND) ? R.string.backgrounds : R.string.images);
    }

    @Override public void onRestoreState(Bundle savedInstanceState) {
        // Both elevations are set to zero before the base restore. Either view may be absent,
        // which is why each is null-checked.
        TabLayout tabLayout = getTabLayout();

        if (tabLayout != null)
            tabLayout.setElevation(0.0f);

        RelativeLayout searchLayout = (RelativeLayout) findViewCached(R.id.rlSearch);

        if (searchLayout != null)
            searchLayout.setElevation(0.0f);

        super.onRestoreState(savedInstanceState);

        // The search helper is set up after the base restore, and only then are the video, audio
        // or image test keys bound to the search box and clear button.
        OnlineSearchBox.DefaultImpls.onCreateView(this);

        (getPickingFlow().isVideo() ? videoPicker.textField.search.INSTANCE : getPickingFlow().isAudio() ? audioPicker.textField.search.INSTANCE : imagePicker.textField.search.INSTANCE).set(getSearchBox());
        (getPickingFlow().isVideo() ? videoPicker.button.clearSearch.INSTANCE : getPickingFlow().isAudio() ? audioPicker.button.clearSearch.INSTANCE : imagePicker.button.clearSearch.INSTANCE).set(getClearButton());

        // Search settings exist only for image picking
        TestKey searchSettingsKey = getPickingFlow().isVideo() || getPickingFlow().isAudio() ? null : imagePicker.button.searchSettings.INSTANCE;

        if (searchSettingsKey != null)
            searchSettingsKey.set(getSearchOptionsButton());
    }

    @Override public View getSearchOptionsButton() {
        return (ImageView) findViewCached(R.id.bSearchSettings);
    }

    @Override public View getScopeView() {
        return (RelativeLayout) findViewCached(R.id.rlSearch);
    }

    @Override public EditText getSearchBox() {
        return (TextInputEditText) findViewCached(R.id.etOnlineSearch);
    }

    @Override public void onEventMainThread(Event event) {
        OnlineSearchBox.DefaultImpls.onSearchStringEvent(this, event);
        UtilsKt.handleEvent(this, event);
    }

    @Override public void onPageSelected(int position) {
        super.onPageSelected(position);
        // position must be a valid index in both getPageItems() and getFragments(), or get throws.
        OnlineSearchBox.DefaultImpls.updateUi(this, position, getPageItems().get(position), getFragments().get(position));
    }

    @Override public void setPageFragment(int position, ScreenProvider item, ScreenFragment fragment) {
        // Does not call super. It stores the flow name under argMediaPickingFlow and then sets the
        // inherited itemName on the fragment.
        JavaHelpers.withArgs(fragment, new Pair[] { new Pair<>("argMediaPickingFlow", getPickingFlow().name()) });
        FragmentUtils.setItemName(fragment, itemName);
    }

    @Override public ScreenProvider getSearchScreen() {
        // Returns null when currentPage is outside the page list, for example before any pages are
        // added.
        return kotlin.collections.CollectionsKt.getOrNull(getPageItems(), currentPage);
    }

    public View findViewCached(int id) {
        Map<Integer, View> viewCache = this.viewCache;

        // Only found views are cached, so a missing id is looked up again each time.
        // AudioPickerActivity overrides this method with its own cache.
        if (viewCache.get(id) == null) {
            View v = findViewById(id);

            if (v != null)
                viewCache.put(id, v);
        }

        return viewCache.get(id);
    }

    @Override public Activity getHostActivity() {
        return this;
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
