/*
 * Click handler for the viewer screen, where kind 0 opens an upgrade prompt for removing the
 * viewer watermark and any other kind starts sharing the current project. Sharing logs a SHARE
 * export from viewer_screen. For a raw PDF in the PDF free flavor it then shows the EXPORT_RAW_PDF
 * dialog with the project as JSON; otherwise it starts ExportActivity with the flow ordinal, the
 * project JSON and the source screen. Each read of the viewer's project throws if that property
 * was never set.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.activity.main.ViewerActivity;
import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.util.HelpersKt;

import app.core.FragmentUtils;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import com.dorderio.app.utilities.ViewUtils;

public final class WatermarkOrShareClickListener implements View.OnClickListener {
    public final int kind;
    public final ViewerActivity activity;

    public WatermarkOrShareClickListener(ViewerActivity viewerActivity, int kind) {
        this.kind = kind;
        this.activity = viewerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View it) {
        switch (this.kind) {
            case 0: {
                ViewerActivity viewer = this.activity;
                int flags = ViewerActivity.defaultFlags;
                Intrinsics.checkNotNullParameter(viewer, "this$0");
                UtilsKt.showUpgradePrompt(viewer, "Remove viewer watermark", false, false);
                return;
            }
            default: {
                ViewerActivity viewer = this.activity;
                int flags = ViewerActivity.defaultFlags;
                Intrinsics.checkNotNullParameter(viewer, "this$0");
                ExportFlow exportFlow = ExportFlow.SHARE;
                // The export is logged before the project is read, so it is recorded even when the
                // project is unset and the click then throws.
                exportFlow.logExport("viewer_screen");
                Project project = viewer.project;
                if (project == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("project");
                    throw null;
                } else if (project.isRawPdf() && UsageKt.isPdfFreeFlavor()) {
                    DialogScreenFragment fragment = DialogScreen.EXPORT_RAW_PDF.create();
                    FragmentUtils.setSourceScreen(fragment, "viewer_screen");
                    Bundle bundle = FragmentUtils.getArguments(fragment);
                    Project project2 = viewer.project;
                    if (project2 != null) {
                        HelpersKt.putJsonExtra(bundle, "argProject", project2);
                        viewer.showDialog(fragment, false);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("project");
                    throw null;
                } else {
                    Pair[] pairs = new Pair[3];
                    // The flow is passed as its ordinal, so the receiving side must map it back
                    // using the same enum order.
                    pairs[0] = new Pair<>("argExportFlow", Integer.valueOf(exportFlow.ordinal()));
                    Project project3 = viewer.project;
                    if (project3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("project");
                        throw null;
                    }
                    pairs[1] = new Pair("argProject", HelpersKt.toJsonString(project3));
                    pairs[2] = new Pair("text", "viewer_screen");
                    Intent intent = ViewUtils.createIntent(viewer, ExportActivity.class, pairs);
                    // pass on any restrictions the viewer was opened with
                    if (viewer.getIntent().hasExtra("argRestrictions")) {
                        // The restrictions string is copied only when present, so otherwise the
                        // export intent carries no argRestrictions key.
                        intent.putExtra("argRestrictions", viewer.getIntent().getStringExtra("argRestrictions"));
                    }
                    viewer.startActivity(intent);
                    return;
                }
            }
        }
    }
}
