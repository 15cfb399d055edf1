/*
 * Keeps the stored future-PDF-font-rights preference in step with a checkbox, and stops the box
 * from being unchecked once the PDF terms are accepted and the right is already stored.
 */
package app.onboarding;

import android.widget.CompoundButton;

import app.display.PreferencesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.invitations.R;

import kotlin.jvm.internal.Intrinsics;

public final class PdfFontRightsListener implements CompoundButton.OnCheckedChangeListener {
    public static final PdfFontRightsListener INSTANCE = new PdfFontRightsListener();

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = PdfTourPage.DEFAULT_INDEX;
        boolean z2 = PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyAcceptedPdfTerms");
        // Checking always stores true; unchecking stores false only while the terms are not
        // accepted.
        if (z || !z2) {
            if (z2) {
                Intrinsics.checkNotNullExpressionValue(compoundButton, "buttonView");
                compoundButton.setText(R.string.i_have_the_rights_to_use_all_fonts_in_all_pdf_files_etc);
            }
            PreferencesKt.putBoolean2(UsageKt.getPrefs(), "prefsKeyHasAllFuturePdfFontsRights", z);
        } else if (PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyHasAllFuturePdfFontsRights")) {
            // Re-checking re-enters this method with the checked value true, which stores true
            // again and sets the label.
            compoundButton.setChecked(true);
        }
    }
}
