package app.onboarding;

import android.view.View;

import app.callbacks2.Analytics;
import com.dorderio.core.util.StringFormatter;
import app.model.FormatSection;
import com.dorderio.core.util.StringBuilders;
import com.dorderio.app.fragments.tour.FormatSetupPage;

/**
 * Toggles one format on the setup page and mirrors the new state in both overlays and in
 * analytics.
 */
public final class FormatEnableClickListener implements View.OnClickListener {
    public final FormatSetupPage owner;
    public final FormatSection format;
    public final View overlay;
    public final View overlaySelected;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean zA;
        FormatSetupPage formatSetupPage = this.owner;
        FormatSection formatSectionTag = this.format;
        View view2 = this.overlay;
        View view3 = this.overlaySelected;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(formatSetupPage, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(formatSectionTag, "$format");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view2, "$vOverlay");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view3, "$vOverlaySelected");
        // Toggles whether this format is enabled
        zA = !kotlin.jvm.internal.Intrinsics.areEqual(formatSetupPage.enabledFormats.get(formatSectionTag.getKey()), Boolean.TRUE);
        // A missing entry counts as disabled, so the first tap enables the format.
        formatSetupPage.enabledFormats.put(formatSectionTag.getKey(), Boolean.valueOf(zA));
        // When enabled, the dim overlay fades to 0 and the selection overlay to 0.5. When
        // disabled, they go to 0.9 and 0.
        view2.animate().alpha(zA ? 0.0f : 0.9f);
        view3.animate().alpha(zA ? 0.5f : 0.0f);
        Analytics analytics = Analytics.instance;
        // Logs "Enabled format in setup" or "Disabled format in setup" with the format key as the
        // id.
        Analytics.logEvent(StringBuilders.concat(new StringBuilder(), zA ? "Enabled" : "Disabled", " format in setup"), (java.util.Map) StringFormatter.entry("id", formatSectionTag.getKey()));
    }

    public FormatEnableClickListener(FormatSetupPage owner, FormatSection format, View overlay, View overlaySelected) {
        this.owner = owner;
        this.format = format;
        this.overlay = overlay;
        this.overlaySelected = overlaySelected;
    }
}
