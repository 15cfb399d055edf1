/*
 * Click handler that checks account state and storage permissions before calling onImport.
 */
package app.ui2;

import android.view.View;

import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.PermissionsKt;

public final class PdfImportClickListener implements View.OnClickListener {
    public final boolean checkUsage;
    public final ConvertFiles convertFiles;
    public final kotlin.jvm.functions.Function0 onImport;
    public final View anchorView;

    @Override
    public final void onClick(View view) {
        boolean checkUsage = this.checkUsage;
        ConvertFiles convertFiles = this.convertFiles;
        kotlin.jvm.functions.Function0 onImport = this.onImport;
        View anchorView = this.anchorView;
        int defaultIndex = ConvertFiles.DEFAULT_INDEX;
        // When checkUsage is false and isNotLoggedIn returns false, only the account prompt is
        // shown; permissions and the import are not touched.
        if (!checkUsage && !UsageKt.isNotLoggedIn()) {
            UtilsKt.showAccountRequiredPrompt(convertFiles, null, null);
        } else if (PermissionsKt.requestPermissionsForFragment(convertFiles, 5002, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
            onImport.invoke();
        } else {
            // Otherwise, the anchor view's id is handed to the fragment through setPendingViewId.
            convertFiles.setPendingViewId(anchorView.getId());
        }
    }

    public PdfImportClickListener(boolean checkUsage, ConvertFiles convertFiles, kotlin.jvm.functions.Function0 onImport, View anchorView) {
        this.checkUsage = checkUsage;
        this.convertFiles = convertFiles;
        this.onImport = onImport;
        this.anchorView = anchorView;
    }
}
