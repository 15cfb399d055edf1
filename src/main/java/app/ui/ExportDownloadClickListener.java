/*
 * Starts the export screen in download mode from the editor's bottom sheet. On click it logs the
 * export. It then packs these into extras: the flow ordinal, the project as JSON, the current
 * page, the pending selection title, the restrictions text and the "editor" source tag. Finally it
 * launches ExportActivity and dismisses the sheet.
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

public final class ExportDownloadClickListener implements View.OnClickListener {
  public final DesignEditorActivity activity;
  public final int page;
  public final BottomSheetDialog dialog;

  @Override
  public final void onClick(View view) {
    DesignEditorActivity designEditorActivity = this.activity;
    int i = this.page;
    BottomSheetDialog bottomSheetDialog = this.dialog;
    ExportFlow exportFlow = ExportFlow.DOWNLOAD;
    exportFlow.logExport("editor");
    Pair[] pairs = new Pair[6];
    // The receiver gets an ordinal and not a name, so the ExportFlow constant order must not
    // change between sender and reader.
    pairs[0] = new Pair("argExportFlow", Integer.valueOf(exportFlow.ordinal()));
    Project project = designEditorActivity.project;
    // A missing project throws NullPointerException here, after logExport has already recorded the
    // export.
    Objects.requireNonNull(project);
    pairs[1] = new Pair("argProject", HelpersKt.toJsonString(project));
    pairs[2] = new Pair("argEditorCurrentPage", Integer.valueOf(i));
    pairs[3] = new Pair("argPreviewUrl", designEditorActivity.getPendingSelectionTitle());
    pairs[4] = new Pair("argRestrictions", designEditorActivity.restrictions.toString());
    pairs[5] = new Pair("text", "editor");
    ViewUtils.startActivity(designEditorActivity, ExportActivity.class, pairs);
    // Runs only after the launch call, so an exception above leaves the sheet open.
    HelpersKt.dismissSafely(bottomSheetDialog);
  }

  public ExportDownloadClickListener(DesignEditorActivity designEditorActivity, int i, BottomSheetDialog bottomSheetDialog) {
    this.activity = designEditorActivity;
    this.page = i;
    this.dialog = bottomSheetDialog;
  }
}
