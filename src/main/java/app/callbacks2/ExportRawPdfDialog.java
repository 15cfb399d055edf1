/*
 * A sheet dialog that exports a project's raw PDF with options for password, annotation
 * flattening, redactions and form submission. onCreate reads the project and page list from the
 * arguments. initContent wires the buttons and switches, and for a raw PDF in the free flavor it
 * posts a request for the opened PDF. onEventMainThread swaps in the project from the matching
 * reply. exportPdf reads the switch states and password, calls PdfToolsKt.exportRawPdf and closes
 * the dialog. Views are looked up through viewCache, which is emptied when the view is destroyed.
 */
package app.callbacks2;

import android.os.Bundle;
import android.view.View;

import app.listeners.ClickListener;
import app.ui2.SwitchCheckListener;

import com.dorderio.app.model.Event;
import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.ActionClickListener;
import com.dorderio.app.utilities.ClickActionListener;
import com.dorderio.app.utilities.PdfToolsKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.export;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.Switch;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;

import app.core.FragmentUtils;
import com.dorderio.app.utilities.ViewUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ExportRawPdfDialog extends DialogScreenFragment {
    public static final int DEFAULT_FLAGS = 0;

    public final String title = "Export raw PDF";
    /**
     * Returned by getDialogType, so the dialog shows as a sheet.
     */
    public final Type type = Type.SHEET;

    /**
     * Passed to ExportFlow.logExport; onCreate replaces it with the argument string when one is
     * given.
     */
    public String analyticsName = "export";

    /**
     * Resource id to found view; filled lazily by findCachedView and cleared in onDestroyView so
     * stale views are not reused.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Set in onCreate; the null checks below throw an uninitialized-property error if it is read
     * before that.
     */
    public Project project;

    public List<Integer> pages;

    /**
     * Logs the export even when the fragment is detached. The export itself runs only while
     * attached with a ToolbarActivity. It also needs the view to exist, because findCachedView
     * returns null otherwise and the switch reads would fail.
     */
    public final void exportPdf(ExportFlow exportFlow) {
        exportFlow.logExport(this.analyticsName);
        if (FragmentUtils.isAttached(this)) {
            ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this);
            if (toolbarActivity != null) {
                Project project = this.project;
                String str = null;
                if (project == null) {
                    // This call always throws, so the null assignment after it never runs.
                    Intrinsics.throwUninitializedPropertyAccessException("project");
                    project = null;
                }
                List<Integer> list = this.pages;
                if (list == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("pages");
                    list = null;
                }
                // Only SHARE shares; every other flow saves. For the password-changed flag,
                // example: remove on gives a null password and true; set on with remove off gives
                // the field text and true; both off give null and false.
                boolean share = exportFlow == ExportFlow.SHARE;
                // The new password only applies when it is set and the old one is not being removed
                PdfToolsKt.exportRawPdf(toolbarActivity, project, list, null, share,
                        !((Switch) findCachedView(R.id.sRemovePassword)).isChecked() && ((Switch) findCachedView(R.id.sSetPassword)).isChecked()
                                ? String.valueOf(((TextInputEditText) findCachedView(R.id.etPassword)).getText()) : str,
                        ((Switch) findCachedView(R.id.sRemovePassword)).isChecked() || ((Switch) findCachedView(R.id.sSetPassword)).isChecked(),
                        ((Switch) findCachedView(R.id.sFlattenAnnotations)).isChecked(),
                        ((Switch) findCachedView(R.id.sApplyRedactions)).isChecked(),
                        ((Switch) findCachedView(R.id.sSubmitForms)).isChecked());
            }
        }
        // Runs whether or not the export happened, so the dialog always closes.
        dismiss();
    }

    @Override
    public DialogScreenFragment.Type getDialogType() {
        return this.type;
    }

    @Override
    public String getScreenName() {
        return this.title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A string argument, when present, becomes the analytics name; otherwise the default
        // stays.
        String argString = FragmentUtils.getArgString(this);
        this.analyticsName = argString == null ? this.analyticsName : argString;
        // A missing or unreadable argProject falls back to an empty Project, so later code never
        // sees null.
        Project project = (Project) HelpersKt.getJsonExtraFromBundle(requireArguments(), "argProject", new ExportProjectTypeToken());
        if (project == null) {
            project = new Project();
        }
        this.project = project;
        // When no "item" page list is given, every page number of the project is used, copied into
        // a mutable list.
        List<Integer> integerArrayList = requireArguments().getIntegerArrayList("item");
        if (integerArrayList == null) {
            Project project2 = this.project;
            if (project2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                project2 = null;
            }
            integerArrayList = CollectionsKt.toMutableList(ViewUtils.pageNumbers(project2.getPages()));
        }
        this.pages = integerArrayList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache so a recreated view is looked up again instead of reusing dead views.
        clearViews();
    }

    /**
     * Handles the reply to the cmdRequestOpenedPdf event sent from initContent.
     */
    public final void onEventMainThread(Event event) {
        if (Intrinsics.areEqual(event.getCommand(), "cmdGotOpenedPdf")) {
            Project project = event.getProject();
            Project project2 = this.project;
            if (project2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                project2 = null;
            }
            // Accepts only a reply for an equal project that carries this dialog's hashCode, so
            // replies meant for other dialogs are ignored. The equality check already rules out a
            // null project.
            if (Intrinsics.areEqual(project, project2) && event.getNumber() == hashCode()) {
                Project project3 = event.getProject();
                Intrinsics.checkNotNull(project3);
                this.project = project3;
            }
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Hands each button and switch to its matching export test key object before the listeners
        // are attached.
        export.button.save buttonVar = export.button.save.INSTANCE;
        Button bSave = (Button) findCachedView(R.id.bSave);
        buttonVar.set(bSave);
        export.button.share shareVar = export.button.share.INSTANCE;
        Button bShare = (Button) findCachedView(R.id.bShare);
        shareVar.set(bShare);
        TestKey exportKey = export.button.export.INSTANCE;
        Button bExport = (Button) findCachedView(R.id.bExport);
        exportKey.set(bExport);
        export.switch_.applyAnnotations applyannotations = export.switch_.applyAnnotations.INSTANCE;
        Switch sFlattenAnnotations = (Switch) findCachedView(R.id.sFlattenAnnotations);
        applyannotations.set(sFlattenAnnotations);
        export.switch_.applyRedactions applyredactions = export.switch_.applyRedactions.INSTANCE;
        Switch sApplyRedactions = (Switch) findCachedView(R.id.sApplyRedactions);
        applyredactions.set(sApplyRedactions);
        export.switch_.submitForms submitforms = export.switch_.submitForms.INSTANCE;
        Switch sSubmitForms = (Switch) findCachedView(R.id.sSubmitForms);
        submitforms.set(sSubmitForms);
        export.switch_.removePassword removepassword = export.switch_.removePassword.INSTANCE;
        Switch sRemovePassword = (Switch) findCachedView(R.id.sRemovePassword);
        removepassword.set(sRemovePassword);
        export.switch_.setPassword setpassword = export.switch_.setPassword.INSTANCE;
        Switch sSetPassword = (Switch) findCachedView(R.id.sSetPassword);
        setpassword.set(sSetPassword);
        ((Switch) findCachedView(R.id.sRemovePassword)).setOnCheckedChangeListener(new SwitchCheckListener(this, 3));
        ((Switch) findCachedView(R.id.sSetPassword)).setOnCheckedChangeListener(new PasswordSwitchListener(this));
        Button bSave2 = (Button) findCachedView(R.id.bSave);
        bSave2.setOnClickListener(new ActionClickListener(this, 1));
        Button bShare2 = (Button) findCachedView(R.id.bShare);
        bShare2.setOnClickListener(new ClickListener(this, 29));
        Button bExport2 = (Button) findCachedView(R.id.bExport);
        bExport2.setOnClickListener(new ClickActionListener(this, 0));
        Project project = this.project;
        if (project == null) {
            Intrinsics.throwUninitializedPropertyAccessException("project");
            project = null;
        }
        // Only raw PDFs in the free flavor ask for the opened PDF; other projects keep the
        // argument copy.
        if (project.isRawPdf() && UsageKt.isPdfFreeFlavor()) {
            Project project2 = this.project;
            if (project2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                project2 = null;
            }
            Objects.requireNonNull(project2);
            Project project3 = this.project;
            if (project3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                project3 = null;
            }
            // The number field carries this dialog's hashCode, so onEventMainThread can match the
            // reply.
            new Event("cmdRequestOpenedPdf", "", hashCode(), null, null, null, project3, null, null, null, null).post(0L);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_export_raw_pdf;
    }

    /**
     * Returns the cached view, or finds it under the root view and caches it. It returns null and
     * caches nothing when there is no root view or no view with that id.
     */
    public View findCachedView(int resId) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(resId));
        if (view == null) {
            View root = getView();
            if (root == null || (view = root.findViewById(resId)) == null) {
                return null;
            }
            map.put(Integer.valueOf(resId), view);
        }
        return view;
    }

    @Override
    public void clearViews() {
        this.viewCache.clear();
    }

}
