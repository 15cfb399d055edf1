/*
 * Models a post scheduled for a set of times on a set of social accounts and boards, with its
 * content, image, size, state flags and a map from (account, time) pairs to post ids. The
 * Companion rounds times up or down to a multiple of 10. It also formats a slot as a lower–upper
 * range, using the static formats that the static block creates, and isDue, getTimeRange and
 * getDateTimeRange rely on it. equals and hashCode use only eight content and state fields, and
 * clone copies through JSON.
 */
package app.model;

import com.dorderio.app.model.Size;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;
import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.annotations.SerializedName;

import app.display.ResourceHelper;
import text.search.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

public final class ScheduledPost implements Cloneable
{
    public static final Companion companion;
    /**
     * These formats are public and reassignable, and formatTimeRange reads them on each call, so
     * replacing one changes every later range.
     */
    public static DateFormat dateTimeFormat;
    public static DateFormat timeFormat;
    public static SimpleDateFormat amPmFormat;

    @SerializedName("link")
    private final String link;

    @SerializedName("caption")
    private final String caption;

    @SerializedName("text")
    private final String text;

    @SerializedName("modified")
    private final long modified;

    @SerializedName("post_image")
    private final String postImage;

    @SerializedName("project_id")
    private final String projectId;

    @SerializedName("design_id")
    private final long designId;

    @SerializedName("dimensions")
    private final Size dimensions;

    @SerializedName("posted")
    private final boolean posted;

    @SerializedName("posting_failed")
    private final boolean postingFailed;

    /**
     * Keyed by account and time, so the map can hold one id per account and time pair.
     */
    @SerializedName("ids")
    private final Map<Pair<SocialAccount, Date>, String> ids;

    @SerializedName("targets")
    private final Set<SocialAccount> targets;

    @SerializedName("times")
    private final Set<Date> times;

    @SerializedName("boards")
    private final Set<Board> boards;

    public final Map<Pair<SocialAccount, Date>, String> getIds()
    {
        return this.ids;
    }

    public final Set<SocialAccount> getTargets()
    {
        return this.targets;
    }

    public final Set<Date> getTimes()
    {
        return this.times;
    }

    public final Set<Board> getBoards()
    {
        return this.boards;
    }


    public ScheduledPost(Map<Pair<SocialAccount, Date>, String> ids, Set<SocialAccount> targets, Set<Date> times, Set<ScheduledPost.Board> boards, String link, String caption, String text, long modified, String imageUrl, String projectId, long designId, Size dimensions, boolean posted, boolean postingFailed) {
        this.ids = ids;
        this.targets = targets;
        this.times = times;
        this.boards = boards;
        this.link = link;
        this.caption = caption;
        this.text = text;
        this.modified = modified;
        this.postImage = imageUrl;
        this.projectId = projectId;
        this.designId = designId;
        this.dimensions = dimensions;
        this.posted = posted;
        this.postingFailed = postingFailed;
    }

    // When bit 1 of mask is set, the current time is used instead of now.
    public static Calendar roundUpToTenMinutes(Calendar time) {
        // Changes and returns the Calendar passed in rather than a copy.
        return companion.roundUpToTenMinutes(time);
    }

    public static Calendar roundDownToTenMinutes(Calendar time) {
        return companion.roundDownToTenMinutes(time);
    }

    /**
     * True when any scheduled time, rounded up by isAfterRounded, lies after the reference time;
     * an empty times set gives false.
     */
    public static boolean hasTimeAfter(ScheduledPost post, Calendar now, int mask) {
        Calendar time = (mask & 1) != 0 ? Calendar.getInstance() : now;
        for (Date date : post.times) {
            if (companion.isAfterRounded(date, time)) {
                return true;
            }
        }
        return false;
    }

    public final String getCaption() {
        return this.caption;
    }

    public Object clone() {
        // Copies through a JSON string and back, so the copy shares no collections with this post
        // and keeps only what that round trip carries.
        Object copy = HelpersKt.fromJson(HelpersKt.toJsonString(this), new ScheduledPostTypeToken());
        return (ScheduledPost) copy;
    }

    public final String getDateTimeRange() {
        // Formats only the first element the times set iterates, and first throws
        // NoSuchElementException when the set is empty.
        return companion.formatTimeRange(kotlin.collections.CollectionsKt.first(this.times), true);
    }
    public final Size getDimensions() {
        return this.dimensions;
    }

    public boolean equals(Object other) {
        ScheduledPost post;
        // Ignores ids, targets, times, boards, the image and dimensions, so posts that differ only
        // in schedule or targets count as equal.
        if (other instanceof ScheduledPost) {
            String link = this.link;
            post = (ScheduledPost) other;
                if (Objects.equals(link, post.link)
                        && Objects.equals(this.caption, post.caption)
                        && Objects.equals(this.text, post.text)
                        && this.modified == post.modified
                        && Objects.equals(this.projectId, post.projectId)
                        && this.designId == post.designId
                        && this.posted == post.posted
                        && this.postingFailed == post.postingFailed) {
                    return true;
                }
        }

        return false;
    }

    public final boolean isDue() {
        // A post is due when posting failed, or when it is not posted and no scheduled time rounds
        // up past the current clock. The null passed as now is never read, since mask 1 is set.
        return this.postingFailed || !this.posted && !hasTimeAfter(this, null, 1);
    }

    public final String getPostImage() {
        return this.postImage;
    }

    public int hashCode() {
        // Hashes a space-joined string of the same eight fields that equals compares, with nulls
        // printed as null, so equal posts get equal hashes.
        StringBuilder builder = (new StringBuilder()).append(this.link).append(" ").append(this.caption).append(" ").append(this.text).append(" ").append(this.modified).append(" ").append(this.projectId).append(" ").append(this.designId).append(" ").append(this.posted).append(" ");
        boolean due;
        due = this.postingFailed;
        String key = builder.append(due).toString();
            int hash = key.hashCode();
            return hash;

    }

    public final long getModified() {
        return this.modified;
    }

    public final boolean isPostingFailed() {
        return this.postingFailed;
    }
    public final String getProjectId() {
        return this.projectId;
    }
    public final String getText() {
        return this.text;
    }

    public final String getScheduledImageUrl() {
        // Inserts a 344 segment after /scheduled/ in the image URL, so .../scheduled/a.png becomes
        // .../scheduled/344/a.png.
        return StringUtils.replace(this.postImage, "/scheduled/", "/scheduled/344/", false, 4);
    }

    public final String getTimeRange() {
        // Works like getDateTimeRange but shows times only on both ends, from the same first
        // element.
        return companion.formatTimeRange(kotlin.collections.CollectionsKt.first(this.times), false);
    }

    // The names that Kotlin callers read the post's fields under
    public final String getLink() {
        return this.link;
    }

    public final long getDesignId() {
        return this.designId;
    }

    /** The page of the design that the post shows. */
    public final long getPageId() {
        return this.designId;
    }

    public final String getImageUrl() {
        return this.postImage;
    }

    public final String getThumbnailUrl() {
        return getScheduledImageUrl();
    }

    public final Map<Pair<SocialAccount, Date>, String> getPostIds() {
        return this.ids;
    }

    public final Set<SocialAccount> getTargetAccounts() {
        return this.targets;
    }

    public final boolean isPublished() {
        return this.posted;
    }

    public final boolean isFailed() {
        return this.postingFailed;
    }

    public final Size getSize() {
        return this.dimensions;
    }

    /** When the post's image was made, in seconds. */
    public final long getGeneratedAt() {
        return this.modified;
    }

    public final long getLastMod() {
        return this.modified;
    }

    public final String getFormattedTime() {
        return getDateTimeRange();
    }

    /** Moves the time to the next ten-minute slot. */
    public static Calendar roundToSlot(Calendar time) {
        return companion.roundUpToTenMinutes(time);
    }

    public static String formatDate(Date date, boolean withDate) {
        return companion.formatTimeRange(date, withDate);
    }

    public String toString() {
       return HelpersKt.toJsonString(this);
    }

    /**
     * Value type for a board, equal when id, name and targetId all match.
     */
    public static final class Board {

        @KeepName
        private final String id;

        @KeepName
        private final String name;

        @KeepName
        private final String targetId;

        public Board(String id, String name, String targetId) {
            this.id = id;
            this.name = name;
            this.targetId = targetId;
        }

        public final String getId() {
            return this.id;
        }
        public final String getName() {
            return this.name;
        }
        public final String getTargetId() {
            return this.targetId;
        }
        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof ScheduledPost.Board)) {
                    return false;
                }

                ScheduledPost.Board board = (ScheduledPost.Board)other;
                    if (!Objects.equals(this.id, board.id)) {
                        return false;
                    }

                    if (!Objects.equals(this.name, board.name)) {
                        return false;
                    }

                    if (!Objects.equals(this.targetId, board.targetId)) {
                        return false;
                    }
            }

            return true;
        }

        public int hashCode() {
            int result = this.id.hashCode() * 31;
            result = (result + this.name.hashCode()) * 31;
            return this.targetId.hashCode() + result;
        }

        public String toString() {
            return (new StringBuilder()).append("Board(id=").append(this.id).append(", name=").append(this.name).append(", targetId=").append(this.targetId).append(')').toString();
        }
    }

    public static final class Companion {

        /**
         * Changes the given Calendar in place. It zeroes two fields, then adds 10 minus the third
         * field's value mod 10, so a value of 47 gains 3 to reach 50 and a value of 50 gains 10 to
         * reach 60, which add carries into the next larger field.
         */
        public final Calendar roundUpToTenMinutes(Calendar time) {
            time.set(13, 0);
            time.set(14, 0);
            time.add(12, 10 - time.get(12) % 10);
            return time;
        }

        public final boolean isAfterRounded(Date time, Calendar now) {
            // Works on a fresh Calendar so the caller's Date is left unchanged. The comparison is
            // strict, so a rounded time equal to now is not after it.
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(time);
            this.roundUpToTenMinutes(tmpCal);
            return tmpCal.after(now);
        }

        public final Calendar roundDownToTenMinutes(Calendar time) {
            time.set(13, 0);
            time.set(14, 0);
            // Unary minus binds before %, so the step is (-value) % 10: 47 gives -7 to reach 40,
            // and 40 gives 0.
            time.add(12, -time.get(12) % 10);
            return time;
        }

        /**
         * Builds lower–upper from startTime rounded down and rounded up, with the date on the
         * lower side when withDate is set. When ResourceHelper.useSystemTheme is off and both ends
         * share the AM or PM half, startTime's marker is removed from the end of the lower text
         * and from the start of the upper text. A lower text of 2:30 PM and an upper text of 2:40
         * PM give 2:30–2:40 PM.
         */
        public final String formatTimeRange(Date startTime, boolean withDate) {

            DateFormat tf;
            String lt;
            String ut;
            String timeRange;
            Calendar lowerTime = Calendar.getInstance();
            lowerTime.setTime(startTime);
            this.roundDownToTenMinutes(lowerTime);

            tf = withDate ? ScheduledPost.dateTimeFormat : ScheduledPost.timeFormat;
            lt = tf.format(lowerTime.getTime());

            // lpm and upm differ when the range crosses from AM to PM, and then both markers stay.
            boolean lpm = lowerTime.get(Calendar.AM_PM) == Calendar.PM;

            Calendar upperTime = Calendar.getInstance();
            upperTime.setTime(startTime);
            this.roundUpToTenMinutes(upperTime);

            ut = ScheduledPost.timeFormat.format(upperTime.getTime());

            boolean upm = upperTime.get(Calendar.AM_PM) == Calendar.PM;

            String amPm = ScheduledPost.amPmFormat.format(startTime);

            if (!ResourceHelper.useSystemTheme && lpm == upm) {
                if (StringUtils.endsWith(lt, amPm, false, 2))
                    lt = kotlin.text.StringsKt.trim(StringUtils.replace(lt, amPm, "", false, 4)).toString();

                if (StringUtils.startsWith(ut, amPm, false, 2))
                    ut = kotlin.text.StringsKt.trim(StringUtils.replace(ut, amPm, "", false, 4)).toString();

                timeRange = lt + "–" + ut;
            } else {
                // Both branches join with an en dash; they differ only in the marker stripping
                // above.
                timeRange = lt + "–" + ut; }

            return timeRange;
        }
    }

    static {
        // Builds companion and the shared formats once, when the class is initialized. The two
        // DateFormat styles use the default locale, while the marker format uses
        // UsageKt.getCurrentLocale().
        companion = new Companion();
        DateFormat dateTime = DateFormat.getDateTimeInstance(3, 3);
        dateTimeFormat = dateTime;
        DateFormat time = DateFormat.getTimeInstance(3);
        timeFormat = time;
        amPmFormat = new SimpleDateFormat("a", UsageKt.getCurrentLocale());
    }
}
