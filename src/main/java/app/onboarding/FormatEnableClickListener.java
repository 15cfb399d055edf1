/*
 * Click handler for one format tile on a setup page. It flips the format's entry in the page's
 * enabledFormats map, animates the tile's two overlays to match the new state, and logs the change
 * to analytics with the format key.
 */
package app.onboarding;

import android.view.View;

import app.callbacks2.Analytics;
import com.dorderio.core.util.StringFormatter;
import app.model.FormatSection;
import com.dorderio.core.util.StringBuilders;
import com.dorderio.app.fragments.tour.FormatSetupPage;

public final class FormatEnableClickListener implements View.OnClickListener {
    public final FormatSetupPage owner;
    public final FormatSection format;
    public final View overlay;
    public final View overlaySelected;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean enabled;
        FormatSetupPage formatSetupPage = this.owner;
        FormatSection formatSectionTag = this.format;
        View overlay = this.overlay;
        View overlaySelected = this.overlaySelected;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(formatSetupPage, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(formatSectionTag, "$format");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(overlay, "$vOverlay");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(overlaySelected, "$vOverlaySelected");
        // Toggles whether this format is enabled
        enabled = !kotlin.jvm.internal.Intrinsics.areEqual(formatSetupPage.enabledFormats.get(formatSectionTag.getKey()), Boolean.TRUE);
        // A key with no entry counts as disabled, so the first click on a tile stores true.
        formatSetupPage.enabledFormats.put(formatSectionTag.getKey(), Boolean.valueOf(enabled));
        // When enabled, the plain overlay fades to 0 and the selected overlay to 0.5. When
        // disabled, they go to 0.9 and 0.
        overlay.animate().alpha(enabled ? 0.0f : 0.9f);
        overlaySelected.animate().alpha(enabled ? 0.5f : 0.0f);
        // The event name starts with Enabled or Disabled to match the new state, and the format
        // key is sent under id.
        Analytics.logEvent(StringBuilders.concat(new StringBuilder(), enabled ? "Enabled" : "Disabled", " format in setup"), (java.util.Map) StringFormatter.entry("id", formatSectionTag.getKey()));
    }

    public FormatEnableClickListener(FormatSetupPage owner, FormatSection format, View overlay, View overlaySelected) {
        this.owner = owner;
        this.format = format;
        this.overlay = overlay;
        this.overlaySelected = overlaySelected;
    }
}
