/*
 * Splits a list of projects into ones that need credit (PDF but not raw PDF) and unlocked ones,
 * then either starts PdfMergeService for the whole list or asks the user to unlock. When anything
 * is locked, the downloader registers on the event bus, then opens the share dialog or
 * AvailableCreditActivity, and waits. Replies are matched by the list's hashCode. A success reply
 * marks every project unlocked and re-runs the check, so the download starts. A cancel reply only
 * unregisters. The activity is held weakly, so a finished screen is never kept alive.
 */
package app.callbacks2;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.AvailableCreditActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.network.PdfMergeService;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.util.HelpersKt;

import app.display.PreferencesKt;
import app.reflection.JavaHelpers;
import com.dorderio.app.utilities.ViewUtils;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;

public final class CreditPdfDownloader {
    /**
     * Read with get() before every use; once it is cleared, the UI steps are skipped and the bus
     * listener is removed.
     */
    public final WeakReference<ToolbarActivity> activityRef;
    /**
     * Fixed at construction and not updated when an unlock event later fills unlockedProjects.
     */
    public final int lockedCount;
    public final List<Project> projects;
    /**
     * Mutable on purpose: onEventMainThread replaces its contents with every project so the next
     * size check passes.
     */
    public final List<Project> unlockedProjects;

    public CreditPdfDownloader(ToolbarActivity toolbarActivity, List<Project> list, DefaultConstructorMarker marker) {
        this.projects = list;
        this.activityRef = new WeakReference<>(toolbarActivity);
        // Projects that can be downloaded without spending credit
        List<Project> list2 = new ArrayList<>();
        for (Project project : list) {
            // Locked means isPdf and not isRawPdf; everything else is kept, e.g. a raw PDF or a
            // non-PDF project.
            if (!(project.isPdf() && !project.isRawPdf())) {
                list2.add(project);
            }
        }
        this.unlockedProjects = list2;
        // Example: three projects with one plain PDF give two unlocked projects and lockedCount 1.
        this.lockedCount = this.projects.size() - this.unlockedProjects.size();
    }

    public final void checkCreditAndDownload() {
        // Size at least the total means nothing is locked. The bus listener is dropped here
        // because no reply is awaited any more, which also ends the retry from onEventMainThread.
        if (UsageKt.getCanDownloadFreePdf() || this.unlockedProjects.size() >= this.projects.size()) {
            UtilsKt.unregisterEventBus(this);
            ToolbarActivity toolbarActivity = this.activityRef.get();
            if (toolbarActivity != null) {
                // The service always gets the full project list, not only the unlocked part.
                HelpersKt.startServiceCompat(toolbarActivity, PdfMergeService.Companion.createIntent(toolbarActivity, this.projects));
                return;
            }
            return;
        }
        // Registered before any dialog or activity opens, so a quick reply cannot be missed.
        UtilsKt.registerEventBus(this);
        if (PreferencesKt.getBoolean(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyFreePdfDownloads")) {
            ToolbarActivity toolbarActivity2 = this.activityRef.get();
            if (toolbarActivity2 != null) {
                DialogScreenFragment dialogScreenFragmentCreate = DialogScreen.SHARE_YOUR_LOVE.create();
                JavaHelpers.setArguments(dialogScreenFragmentCreate, new Pair<>("argReason", "Download PDF"));
                toolbarActivity2.showFragment(dialogScreenFragmentCreate, true);
                return;
            }
            // With no activity no reply can come, so listening stops at once.
            UtilsKt.unregisterEventBus(this);
            return;
        }
        // Stays null when the activity is gone; the check at the end uses that to unregister.
        Unit unit = null;
        ToolbarActivity toolbarActivity3 = this.activityRef.get();
        if (toolbarActivity3 != null) {
            Pair[] pairs = new Pair[4];
            pairs[0] = new Pair<>("argRequiredCredit", Integer.valueOf(this.lockedCount));
            // Finds the first project not in unlockedProjects and sends it as the example locked
            // project. The throw is reached only if every project is found there, which the
            // earlier size check makes unlikely.
            Iterator<Project> iterator = this.projects.iterator();
            Project lockedProject;
            do {
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                }
                lockedProject = iterator.next();
            } while (this.unlockedProjects.contains(lockedProject));
            pairs[1] = new Pair<>("argProject", HelpersKt.toJsonString(lockedProject));
            pairs[2] = new Pair<>("argPdfFlow", Boolean.TRUE);
            // The list's hashCode is the correlation number that reply events must carry back in
            // getNumber.
            pairs[3] = new Pair<>("item", Integer.valueOf(this.projects.hashCode()));
            ViewUtils.startActivityWithArgs(toolbarActivity3, AvailableCreditActivity.class, pairs);
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            UtilsKt.unregisterEventBus(this);
        }
    }

    public final void onEventMainThread(Event event) {
        // Both the credit path and the share path count as success, but only for the reply tagged
        // with this list's hashCode.
        if ((Intrinsics.areEqual(event.getCommand(), "cmdUseCreditOnProject") || Intrinsics.areEqual(event.getCommand(), "cmdNotifySharedLove")) && event.getNumber() == this.projects.hashCode()) {
            this.unlockedProjects.clear();
            this.unlockedProjects.addAll(this.projects);
            // Re-entry now passes the size check, so it unregisters and starts the merge service.
            checkCreditAndDownload();
        } else if ((Intrinsics.areEqual(event.getCommand(), "cmdUseCreditCancelled") || Intrinsics.areEqual(event.getCommand(), "cmdShareLoveCancelled")) && event.getNumber() == this.projects.hashCode()) {
            // A cancel reply just stops listening; nothing is downloaded.
            UtilsKt.unregisterEventBus(this);
        }
    }
}
