/*
 * Holds the paging state of a list request: the last update time, last page, item count, a cursor,
 * whether more pages exist, and a pending next request. The KeepName fields keep their names when
 * the app is shrunk, while nextRequest is transient and so is left out of Java serialization.
 * Equality, hashing and toString cover every field, nextRequest included.
 */
package app.model;

import com.google.android.gms.common.annotation.KeepName;

public final class PaginationData {
    @KeepName
    private String cursor;
    @KeepName
    private int itemCount;
    @KeepName
    private int lastPage;
    @KeepName
    private long lastUpdate;
    @KeepName
    private boolean morePages;
    public transient Object nextRequest;

    public PaginationData() {
        // Mask 63 sets bits 1 through 32, so every field takes its default: 0, false or null.
        this(0L, 0, 0, null, null, false, 63);
    }

    /**
     * Each set mask bit swaps one argument for its default: 1 for lastUpdate, 2 for lastPage, 4
     * for itemCount and 0x20 for morePages. For example, mask 2 keeps the given lastUpdate and
     * itemCount but sets lastPage to 0.
     */
    public PaginationData(long lastUpdate, int lastPage, int itemCount, String cursor, Object nextRequest, boolean morePages, int mask) {
        this.lastUpdate = (mask & 1) != 0 ? 0L : lastUpdate;
        this.lastPage = (mask & 2) != 0 ? 0 : lastPage;
        this.itemCount = (mask & 4) != 0 ? 0 : itemCount;
        // cursor and nextRequest always start out empty
        this.cursor = null;
        this.nextRequest = null;
        this.morePages = (mask & 0x20) != 0 ? false : morePages;
    }

    public final long getLastUpdate() {
        return this.lastUpdate;
    }

    public final void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public final int getLastPage() {
        return this.lastPage;
    }

    public final void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public final String getCursor() {
        return this.cursor;
    }

    public final void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public final boolean isMorePages() {
        return this.morePages;
    }

    public final void setMorePages(boolean morePages) {
        this.morePages = morePages;
    }

    // Kotlin callers read the flag as morePages and as hasMore
    public final boolean getMorePages() {
        return this.morePages;
    }

    /**
     * getHasMore, setHasMore, isMorePages, getMorePages and setMorePages all share the one
     * morePages field.
     */
    public final boolean getHasMore() {
        return this.morePages;
    }

    public final void setHasMore(boolean morePages) {
        this.morePages = morePages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PaginationData)) {
            return false;
        }
        PaginationData other = (PaginationData) o;
        if (lastUpdate != other.lastUpdate) {
            return false;
        }
        if (lastPage != other.lastPage) {
            return false;
        }
        if (itemCount != other.itemCount) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(cursor, other.cursor)) {
            return false;
        }
        // nextRequest counts toward equality, so two states with the same paging fields but
        // different pending requests are unequal.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(nextRequest, other.nextRequest)) {
            return false;
        }
        return morePages == other.morePages;
    }

    @Override
    public int hashCode() {
        long lastUpdate = this.lastUpdate;
        // The long is folded to an int by XOR of its high and low halves before the usual
        // multiply-by-31 chain.
        int result = (((int) (lastUpdate ^ lastUpdate >>> 32) * 31 + lastPage) * 31 + itemCount) * 31;
        String cursor = this.cursor;
        result = (result + (cursor == null ? 0 : cursor.hashCode())) * 31;
        Object nextRequest = this.nextRequest;
        result = (result + (nextRequest != null ? nextRequest.hashCode() : 0)) * 31;
        return result + (this.morePages ? 1 : 0);
    }

    @Override
    public String toString() {
        return "PaginationData(lastUpdate=" + this.lastUpdate + ", lastPage=" + this.lastPage + ", itemCount=" + this.itemCount + ", cursor=" + this.cursor + ", nextRequest=" + this.nextRequest + ", morePages=" + this.morePages + ')';
    }
}
