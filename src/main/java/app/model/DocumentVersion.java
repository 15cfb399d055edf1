/*
 * Holds one saved version of a document as read through Gson field names and describes its age for
 * display. Up to 24 hours the age is given in seconds, minutes or hours; beyond that it shows the
 * creation date and time on two lines in the default locale formats.
 */
package app.model;

import app.display.ResourceHelper;
import com.dorderio.invitations.R;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.util.Date;

public final class DocumentVersion {
    public static final DocumentVersion Companion = null;
    @SerializedName("creationTime")
    private long creationTime;
    public Date date;
    public static DateFormat dateFormat = DateFormat.getDateInstance();
    @SerializedName("previewName")
    private String previewName;
    @SerializedName("secondsAgo")
    private int secondsAgo;
    public static DateFormat timeFormat = DateFormat.getTimeInstance();
    @SerializedName("versionId")
    private String versionId;

    public final String getVersionId() {
        return this.versionId;
    }

    public final String getPreviewName() {
        return this.previewName;
    }

    public final String getTimeAgoText() {
        int timeAgo = this.secondsAgo;
        int mins = timeAgo / 60;
        int hours = mins / 60;
        if (mins < 1) {
            return ResourceHelper.getQuantityStringWithArgs(R.plurals.p_seconds, timeAgo);
        }
        if (hours < 1) {
            return ResourceHelper.getQuantityStringWithArgs(R.plurals.p_minutes, mins);
        }
        // For example, secondsAgo 90000 is 1500 minutes and 25 hours, so it falls through to the
        // date.
        if (hours < 25) {
            return ResourceHelper.getQuantityStringWithArgs(R.plurals.p_hours, hours);
        }
        if (this.date == null) {
            // date is built lazily from creationTime, taken as epoch milliseconds, and then
            // reused.
            this.date = new Date(this.creationTime);
        }
        StringBuilder append = new StringBuilder().append(dateFormat.format(this.date)).append('\n');
        if (this.date == null) {
            this.date = new Date(this.creationTime);
        }
        return append.append(timeFormat.format(this.date)).toString();
    }
}
