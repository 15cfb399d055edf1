/*
 * Handles two editor actions. Type 0 advances the print flow to the next PrintStep in declaration
 * order. Any other type logs a bad-PDF report, marks the project as rated in preferences and
 * tracks an editor event.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import app.callbacks2.Analytics;
import app.display.PreferencesKt;
import com.dorderio.app.utilities.UsageKt;

import kotlin.collections.ArraysKt;

public final class DesignEditorClickListener implements View.OnClickListener {
    private final int type;
    private final DesignEditorActivity activity;
    
    public DesignEditorClickListener(DesignEditorActivity designEditorActivity, int type) {
        this.type = type;
        this.activity = designEditorActivity;
    }
    
    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                if (this.activity.printStep != null) {
                    DesignEditorActivity activity = this.activity;
                    DesignEditorActivity.PrintStep printStep;
                    // getOrNull returns null past the last value, so a click on the final step
                    // does nothing.
                    printStep = ArraysKt.getOrNull(DesignEditorActivity.PrintStep.values(), activity.printStep.ordinal() + 1);
                    if (printStep != null) {
                        this.activity.switchPrintStep(printStep, false);
                    }
                }
                break;
            default:
                Analytics.logSimpleEvent("Bad PDF", true, true);
                if (activity.projectId != null) {
                    // The key is per project, the prefix followed by the id. Without an id no flag
                    // is stored, but the event is still tracked.
                    PreferencesKt.putBoolean2(UsageKt.getPrefs(), "prefsKeyProjectWasRated_" + activity.projectId, true);
                }
                activity.trackEditorEvent("bad_pdf", (String) null, null);
        }
    }
}
