/*
 * Names export flows, each of which logs an "Export" analytics event carrying a single "from"
 * parameter.
 */
package com.dorderio.app.model;

import com.dorderio.core.util.HelpersKt;

import app.callbacks2.Analytics;
import com.dorderio.core.util.StringFormatter;

public enum ExportFlow {
    SHARE,
    DOWNLOAD,
    CONVERT,
    PRINT,
    SCHEDULE;

    /** The origin the flow was started from. */
    public String text;

    public final void setText(String text) {
        this.text = text;
    }

    public final void logExport(String from) {
        Analytics.logEvent(
            "Export",
            java.util.Collections.singletonMap("from",
                this != SHARE ? from + '_' + HelpersKt.toLowerCaseName(this) : from
            )
        );
    }

    public final void track(String from) {
        logExport(from);
    }
}
