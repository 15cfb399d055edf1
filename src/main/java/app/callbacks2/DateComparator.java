/*
 * Orders ScheduledPost items by the first Date in getTimes. CollectionsKt.first throws on an empty
 * list, and compareValues puts null dates first.
 */
package app.callbacks2;

import app.model.ScheduledPost;
import app.reflection.JavaHelpers;
import kotlin.collections.CollectionsKt;

import java.util.Comparator;
import java.util.Date;

public final class DateComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues((Date) CollectionsKt.first(((ScheduledPost) obj).getTimes()), (Date) CollectionsKt.first(((ScheduledPost) obj2).getTimes()));
    }
}
