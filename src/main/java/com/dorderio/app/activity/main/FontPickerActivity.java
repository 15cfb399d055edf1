/*
 * Shows a paged font picker whose tabs depend on the account type and on a restrictions JSON
 * passed in the launching intent. onCreate parses the "argRestrictions" extra into restrictions,
 * and addPages reads that object to decide whether to add the stock tab. Each page fragment gets
 * every intent extra, and the first two indices also get a brand kit context. The activity
 * finishes itself when an event reports a chosen FontVariant. Views found by id are kept in
 * viewCache so each one is looked up once.
 */
package com.dorderio.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.Fonts;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.fontPicker;
import com.dorderio.core.activity.PagerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import app.model.FontVariant;

import app.core.FragmentUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import com.dorderio.core.base.PageScreen;
import app.display.ResourceHelper;

public final class FontPickerActivity extends PagerActivity {

    /**
     * Maps view ids to views already found. Ids that resolve to null are never stored, so they are
     * looked up again on every call.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();

    /**
     * Starts as an empty object and is replaced in onCreate only when the intent carries
     * "argRestrictions".
     */
    public JSONObject restrictions;

    public FontPickerActivity() {
        super();
        OkHttpClient httpClient = UtilsKt.httpClient;
        restrictions = new JSONObject();
    }

    /**
     * Finishes only when the command is "cmdFontSelected" and the payload is a FontVariant. Any
     * other event is ignored.
     */
    public final void onEventMainThread(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (Intrinsics.areEqual(event.getCommand(), "cmdFontSelected") && event.getData() instanceof FontVariant) {
            finish();
        }
    }

    @Override
    public void addPages() {
        // The personal-assets tab is always added. The workspace tab is added only for workspace
        // users, and the stock tab only when the restrictions also allow
        // "function_use_dorderio_font".
        com.dorderio.core.base.Pager.DefaultImpls.addPageWithTitleRes(this, Screen.FONT_PICKER, R.string.my_assets, 0, 0, fontPicker.button.brandKit.INSTANCE.getKey(), -1);
        if (UsageKt.isWorkspaceUser()) {
            com.dorderio.core.base.Pager.DefaultImpls.addPageWithTitleRes(this, Screen.FONT_PICKER, R.string.workspace_assets, 0, 0, fontPicker.button.companyAssets.INSTANCE.getKey(), -1);
            if (UtilsKt.getBooleanOrTrue(restrictions, "function_use_dorderio_font")) {
                com.dorderio.core.base.Pager.DefaultImpls.addPage(this, Screen.FONT_PICKER, ResourceHelper.getString(R.string.stock), 0, 0, fontPicker.button.stock.INSTANCE.getKey(), -1);
            }
        } else {
            // Non-workspace users get only the personal-assets tab, so the tab strip is hidden.
            // The null check covers layouts that have no tab layout.
            HorizontalScrollView tabLayout = getTabLayout();
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            Intent intent = getIntent();
            // Without this extra, restrictions keeps the empty object set in the constructor.
            if ((intent != null && intent.hasExtra("argRestrictions")) != false) {
                String stringExtra = getIntent().getStringExtra("argRestrictions");
                // If the extra exists but is not a string, getStringExtra returns null and this
                // check throws.
                Intrinsics.checkNotNull(stringExtra);
                // A malformed string makes JSONObject throw the checked JSONException, which the
                // catch below passes on unchanged.
                restrictions = new JSONObject(stringExtra);
            }
        } catch (Throwable thrown) {
            // rethrow never returns. The throw here only satisfies the compiler's flow analysis.
            throw rethrow(thrown);
        }
    }

    @Override
    public void setPageFragment(int i, app.display.ScreenProvider page, ScreenFragment pageFragment) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(pageFragment, "pageFragment");
        com.dorderio.core.base.Pager.DefaultImpls.setPageFragment(this, i, page, pageFragment);
        // Every page gets all of the intent's extras in its arguments bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Bundle arguments = FragmentUtils.argumentsOf(pageFragment);
            arguments.putAll(extras);
        }

        // Only indices 0 and 1 get a context, stored as the enum ordinal. For example, if
        // getPageIndex(FONT_PICKER) returns 0, index 0 gets USER_ASSETS and index 1 gets
        // COMPANY_ASSETS.
        if (i < 2) {
            Bundle arguments = FragmentUtils.argumentsOf(pageFragment);
            arguments.putInt("argBrandKitContext", (page == Screen.FONT_PICKER && i > getPageIndex(page) ? BrandKitContext.COMPANY_ASSETS : BrandKitContext.USER_ASSETS).ordinal());
        }
    }

    @Override
    public void onPause() {
        // Releases the font request thread tied to this activity before the superclass pause runs.
        Fonts.INSTANCE.releaseFontRequestThread(this);
        super.onPause();
    }

    @Override
    public View getCachedView(int i) {
        View view = viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            if (view != null) {
                viewCache.put(Integer.valueOf(i), view);
            } else
                view = null;
        }
        return view;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the cast never fails and any Throwable, checked
        // or not, propagates as it is.
        throw (T) thrown;
    }
}
