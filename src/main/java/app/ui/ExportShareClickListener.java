/*
 * Starts the export screen in share mode from the editor's bottom sheet. It logs the export and
 * sends the same extras as the download path, adding a zero-based page index. It then launches
 * ExportActivity and dismisses the sheet.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;
import com.dorderio.core.util.HelpersKt;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

import kotlin.Pair;
import com.dorderio.app.utilities.ViewUtils;

public final class ExportShareClickListener implements View.OnClickListener {
  public final DesignEditorActivity activity;
  public final int page;
  public final BottomSheetDialog dialog;

  @Override
  public final void onClick(View view) {
    DesignEditorActivity designEditorActivity = this.activity;
    int i = this.page;
    BottomSheetDialog bottomSheetDialog = this.dialog;
    ExportFlow exportFlow = ExportFlow.SHARE;
    exportFlow.logExport("editor");
    Pair[] pairs = new Pair[7];
    // SHARE's ordinal tells ExportActivity which flow to run, so the enum order must stay stable.
    pairs[0] = new Pair("argExportFlow", Integer.valueOf(exportFlow.ordinal()));
    Project project = designEditorActivity.project;
    // A null project throws here, but the export has already been logged above.
    Objects.requireNonNull(project);
    pairs[1] = new Pair("argProject", HelpersKt.toJsonString(project));
    pairs[2] = new Pair("argEditorCurrentPage", Integer.valueOf(i));
    pairs[3] = new Pair("argPreviewUrl", designEditorActivity.getPendingSelectionTitle());
    pairs[4] = new Pair("argRestrictions", designEditorActivity.restrictions.toString());
    // The index is one less than the page, so page 3 gives index 2 and page 0 would give -1.
    pairs[5] = new Pair("index", Integer.valueOf(i - 1));
    pairs[6] = new Pair("text", "editor");
    ViewUtils.startActivity(designEditorActivity, ExportActivity.class, pairs);
    // The sheet is dismissed only after a successful launch call.
    HelpersKt.dismissSafely(bottomSheetDialog);
  }

  public ExportShareClickListener(DesignEditorActivity designEditorActivity, int i, BottomSheetDialog bottomSheetDialog) {
    this.activity = designEditorActivity;
    this.page = i;
    this.dialog = bottomSheetDialog;
  }
}
