/*
 * Handles the checkbox on a row of the Google fonts list. Checking the box adds the row's font
 * family to the brand kit, and unchecking it deletes the matching brand kit font on the server.
 * Each request turns the activity's loading state on and passes the row and button to a callback
 * that finishes the work. The row's binding flag is set before any setChecked call made by code,
 * so the callback that call triggers is dropped once instead of starting another request.
 */
package com.dorderio.app.activity;

import android.widget.CompoundButton;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.BrandKitFont;
import com.dorderio.app.model.CacheKt;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.app.utilities.Fonts;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;

import app.callbacks2.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import app.model.FontUploadedEvent;

import com.dorderio.core.util.StringFormatter;

import kotlin.collections.CollectionsKt;

public final class FontCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final GoogleFontsActivity.ViewHolder viewHolder;
    public final GoogleFontsActivity activity;

    public FontCheckedListener(GoogleFontsActivity.ViewHolder viewHolder, GoogleFontsActivity googleFontsActivity) {
        this.viewHolder = viewHolder;
        this.activity = googleFontsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        GoogleFontsActivity.ViewHolder viewHolder = this.viewHolder;
        GoogleFontsActivity googleFontsActivity = this.activity;
        Intrinsics.checkNotNullParameter(viewHolder, "this$0");
        Intrinsics.checkNotNullParameter(googleFontsActivity, "this$1");
        // A set binding flag marks a check change made by code rather than by the user. The flag
        // is cleared and the event is dropped, so each flag absorbs exactly one callback.
        if (viewHolder.binding) {
            viewHolder.binding = false;
        } else if (!googleFontsActivity.isLoading()) {
            if (isChecked && !UsageKt.getHasAnyPaidAccess()) {
                // Set the flag first so the nested callback from setChecked(false) is caught by
                // the branch above and does not reach this check again.
                viewHolder.binding = true;
                compoundButton.setChecked(false);
                UtilsKt.showUpgradePrompt(googleFontsActivity, "Add Google font", false, false);
                return;
            }
            List<FontUploadedEvent> list = googleFontsActivity.items;
            Integer position = viewHolder.getItemPosition();
            // A null position means the row no longer maps to an item, so the toggle does nothing.
            if (position != null) {
                FontUploadedEvent fontUploadedEvent = list.get(position.intValue());
                if (isChecked) {
                    // Loading is raised before the request so that further toggles are ignored
                    // until the callback finishes.
                    googleFontsActivity.setLoading2(true);
                    Analytics.instance.logEvent("Add Google font", com.dorderio.app.utilities.TextsKt.paramsOf("family", fontUploadedEvent.getFamily()), true, true);
                    Fonts fonts = Fonts.instance;
                    BrandKitContext brandKitContext = googleFontsActivity.brandKitContext;
                    String family = fontUploadedEvent.getFamily();
                    Iterable<Map.Entry<String, String>> entrySet = fontUploadedEvent.getFiles().entrySet();
                    // Each entry of the family's file map becomes one key/value Pair, in map
                    // iteration order. For example, two files give a two-element list. The 10 is
                    // only a capacity used when the entries are not a sized collection.
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(entrySet, 10));
                    for (Map.Entry<String, String> entry : entrySet) {
                        arrayList.add(new Pair(entry.getKey(), entry.getValue()));
                    }
                    fonts.addFontToBrandKit(googleFontsActivity, brandKitContext, family, arrayList, false, new FontRemoveCallback(googleFontsActivity, viewHolder, compoundButton));
                    return;
                }
                List<BrandKitFont> brandKitFonts = CacheKt.getBrandKitFonts(googleFontsActivity.brandKitContext);
                BrandKitFont brandKitFont = null;
                // Without a cached brand kit font list, unchecking does nothing more.
                if (brandKitFonts == null) {
                    return;
                }
                // Finds the first cached font whose family equals the row's family.
                // Intrinsics.areEqual also treats two null families as equal.
                Iterator<BrandKitFont> iterator = brandKitFonts.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    BrandKitFont next = iterator.next();
                    if (Intrinsics.areEqual(next.getFamily(), fontUploadedEvent.getFamily())) {
                        brandKitFont = next;
                        break;
                    }
                }
                BrandKitFont brandKitFont2 = brandKitFont;
                if (brandKitFont2 != null) {
                    googleFontsActivity.setLoading2(true);
                    Analytics.instance.logEvent("Remove Google font", com.dorderio.app.utilities.TextsKt.paramsOf("family", brandKitFont2.getFamily()), true, true);
                    // Sends a DELETE to the font endpoint for this context, with the asset id
                    // appended after a slash. The callback receives the whole cached list and the
                    // font found.
                    new FirestarterK(googleFontsActivity, BrandKitAssetType.FONT.buildEndpoint(googleFontsActivity.brandKitContext.isCompany()) + "/" + brandKitFont2.assetId, null, googleFontsActivity.brandKitContext.getEndpoint(), UsageKt.isOfflineMode(), false, MethodType.DELETE, false, false, false, null, new FontAddCallback(fontUploadedEvent, googleFontsActivity, brandKitFonts, brandKitFont2, viewHolder, compoundButton));
                    return;
                }
                // No cached font matches, so the box is re-checked (flag set first so the callback
                // is dropped) and a snackbar reports that the brand kit could not be accessed.
                viewHolder.binding = true;
                compoundButton.setChecked(true);
                googleFontsActivity.showSnackbar(R.string.could_not_access_your_brand_kit, -2, ResourceHelper.getColorResource(googleFontsActivity, R.color.error), googleFontsActivity.getString(android.R.string.ok), null, null);
            }
        }
    }
}
