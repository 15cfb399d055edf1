/*
 * Support request categories, each pairing a subject string resource with a flag that waives the
 * minimum message length.
 */
package com.dorderio.app.utilities;

import com.dorderio.invitations.R;

public enum Support {

    CRASH(R.string.report_a_crash, true), LIVE_BUG(R.string.report_an_issue, false),
    FEATURE_REQUEST(R.string.request_a_feature, false), UNHAPPY(R.string.report_an_issue, false),

    PURCHASE(R.string.report_an_issue, true),

    CANCELATION(R.string.report_an_issue, false), COPYRIGHT(R.string.report_copyright_infringement, true);

    private final int subjectId;
    private final boolean noMinCharacters;

    Support(int subjectId, boolean noMinCharacters) {
        this.subjectId = subjectId;
        this.noMinCharacters = noMinCharacters;
    }

    public final boolean getNoMinCharacters() {
        return noMinCharacters;
    }

    public final int getSubjectId() {
        return subjectId;
    }

}
