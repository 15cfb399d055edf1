/*
 * Holds one pending PDF import, given by an item id or a URI, and keeps its activity only weakly.
 * attemptImport checks credit first: unlimited credit or a negative page count launches at once, a
 * known count sends the user to the credit screen and waits for its EventBus reply, and an unknown
 * count shows progress and runs AttemptImportAction in the background. onEventMainThread receives
 * the credit screen's answer, matched by itemHash, and launchPdfImport opens the import screen and
 * starts PdfImportService.
 */
package com.dorderio.app.utilities;

import android.content.Intent;
import android.net.Uri;

import com.dorderio.app.DrawerItem;
import com.dorderio.app.FileHandlerActivity;
import com.dorderio.app.activity.AvailableCreditActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.network.PdfImportService;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.display.PreferencesKt;
import app.display.ResourceHelper;
import app.callbacks2.Analytics;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;

import org.jetbrains.anko.internals.AnkoInternals;

public final class ScheduledImport {
    public final WeakReference<ToolbarActivity> activityRef;
    /**
     * Null means the page count is not known yet; it is the only non-final field and goes to the
     * import service as it stands.
     */
    public Integer pageCount;
    public final int itemHash;
    public final String itemId;
    public final Uri uri;

    public ScheduledImport(ToolbarActivity toolbarActivity, String str, Uri uri, Integer num) {
        this.itemId = str;
        this.uri = uri;
        this.pageCount = num;
        this.activityRef = new WeakReference<>(toolbarActivity);
        String str2 = this.itemId;
        // Key shared with the credit screen through the "item" extra and checked against each
        // Event's number; with no item id the URI's string form is hashed, so equal URIs give the
        // same key.
        this.itemHash = (str2 == null ? String.valueOf(this.uri) : str2).hashCode();
    }

    public static final void attemptImport(ScheduledImport scheduledImport) {
        Objects.requireNonNull(scheduledImport);
        if (!UsageKt.getHasUnlimitedCredit()) {
            Integer pageCount = scheduledImport.pageCount;
            // A null count counts as 0 here and goes on to the checks below; only a negative count
            // skips the credit checks.
            if ((pageCount != null ? pageCount.intValue() : 0) >= 0) {
                if (scheduledImport.pageCount != null) {
                    // Registered before the credit check so the Event sent back by the credit
                    // screen reaches onEventMainThread.
                    UtilsKt.registerEventBus(scheduledImport);
                    Integer knownPageCount = scheduledImport.pageCount;
                    Objects.requireNonNull(knownPageCount);
                    // One credit is needed for every ten pages
                    int requiredCredit = (int) Math.ceil(knownPageCount.intValue() / 10.0);
                    Unit started = null;
                    // Stored credit below the need shows the upgrade prompt and returns without
                    // opening the credit screen.
                    if (PreferencesKt.getInt(PreferencesKt.getSharedPrefs(null, 1), "prefsKeyCredit") < requiredCredit) {
                        Analytics.logSimpleEvent$default(Analytics.INSTANCE, "Insufficient credits for PDF import", false, false, 6);
                        UtilsKt.showUpgradePrompt(scheduledImport.activityRef.get(), "Import PDF", false, false);
                        return;
                    }
                    ToolbarActivity toolbarActivity = scheduledImport.activityRef.get();
                    if (toolbarActivity != null) {
                        AnkoInternals.internalStartActivity(toolbarActivity, AvailableCreditActivity.class, new Pair[]{new Pair("argRequiredCredit", Integer.valueOf(requiredCredit)), new Pair("argPdfFlow", Boolean.TRUE), new Pair("item", Integer.valueOf(scheduledImport.itemHash))});
                        started = Unit.INSTANCE;
                    }
                    // With the activity gone the credit screen never opens, so the instance leaves
                    // the bus again instead of waiting for a reply.
                    if (started == null) {
                        UtilsKt.unregisterEventBus(scheduledImport);
                    }
                    return;
                }
                // With no page count yet, the instance registers and AttemptImportAction runs on
                // the activity while progress is shown.
                UtilsKt.registerEventBus(scheduledImport);
                ToolbarActivity toolbarActivity = scheduledImport.activityRef.get();
                if (toolbarActivity != null) {
                    toolbarActivity.showProgress(ResourceHelper.getStringWithArgs(R.string.trying_to_read_s, "PDF"), null, true);
                }
                ToolbarActivity toolbarActivity2 = scheduledImport.activityRef.get();
                if (toolbarActivity2 != null) {
                    HelpersKt.runAsync(toolbarActivity2, new AttemptImportAction(scheduledImport));
                }
                return;
            }
        }
        scheduledImport.launchPdfImport();
    }

    public final void attemptImport() {
        attemptImport(this);
    }

    public final void launchPdfImport() {
        // Unregistering first ends any wait for credit events, so a later Event with the same hash
        // has no effect.
        UtilsKt.unregisterEventBus(this);
        ToolbarActivity toolbarActivity = this.activityRef.get();
        if (toolbarActivity != null) {
            ToolbarActivity toolbarActivity2 = toolbarActivity;
            // A MainActivity already showing is told over the EventBus to switch to the import
            // item; any other activity starts MainActivity with the import intent.
            if (toolbarActivity instanceof MainActivity) {
                EventBus.getDefault().post(DrawerItem.IMPORT_PDF);
            } else {
                Intent flags = DrawerItem.IMPORT_PDF.getIntent().setClass(toolbarActivity2, MainActivity.class).putExtra("first_page", 1).addFlags(67108864);
                toolbarActivity.startActivity(flags);
            }
            Uri uri = this.uri;
            // A URI is sent as intent data; otherwise the item id goes as an extra and must be
            // non-null, so each instance needs a URI or an item id.
            if (uri != null) {
                Intent data = AnkoInternals.createIntent(toolbarActivity2, PdfImportService.class, new Pair[]{new Pair("argPageCount", this.pageCount)}).setData(uri);
                HelpersKt.startServiceCompat(toolbarActivity, data);
                return;
            }
            String itemId = this.itemId;
            Objects.requireNonNull(itemId);
            Intent data2 = AnkoInternals.createIntent(toolbarActivity2, PdfImportService.class, new Pair[]{new Pair("item", itemId), new Pair("argPageCount", this.pageCount)}).setData(null);
            HelpersKt.startServiceCompat(toolbarActivity, data2);
        }
    }

    public final void onEventMainThread(Event event) {
        FileHandlerActivity fileHandlerActivity;
        FileHandlerActivity fileHandlerActivity2;
        // Only events whose number equals itemHash are handled, so several pending imports can
        // listen at the same time.
        if ("cmdUseCreditOnItem".equals(event.getCommand()) && event.getNumber() == this.itemHash) {
            launchPdfImport();
            // When the import began in a FileHandlerActivity, that screen is closed after
            // launching or after a cancel.
            Object activity = this.activityRef.get();
            if (activity instanceof FileHandlerActivity) {
                fileHandlerActivity2 = (FileHandlerActivity) activity;
            } else {
                fileHandlerActivity2 = null;
            }
            if (fileHandlerActivity2 != null) {
                fileHandlerActivity2.finish();
            }
        } else if ("cmdUseCreditCancelled".equals(event.getCommand()) && event.getNumber() == this.itemHash) {
            UtilsKt.unregisterEventBus(this);
            Object activity = this.activityRef.get();
            if (activity instanceof FileHandlerActivity) {
                fileHandlerActivity = (FileHandlerActivity) activity;
            } else {
                fileHandlerActivity = null;
            }
            if (fileHandlerActivity != null) {
                fileHandlerActivity.finish();
            }
        }
    }
}
