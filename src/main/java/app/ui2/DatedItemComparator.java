/*
 * Orders ScheduledPost objects by the first date in their times list; compareValues puts a null
 * date first, and an empty list makes first throw.
 */
package app.ui2;

import java.util.Comparator;
import java.util.Date;

import app.model.ScheduledPost;
import app.reflection.JavaHelpers;

public final class DatedItemComparator<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return kotlin.comparisons.ComparisonsKt.compareValues((Date) kotlin.collections.CollectionsKt.first(((ScheduledPost) first).getTimes()), (Date) kotlin.collections.CollectionsKt.first(((ScheduledPost) second).getTimes()));
    }
}
