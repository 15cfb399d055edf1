/*
 * Orders ScheduledPost items by label with compareValues, so null labels sort first.
 */
package app.callbacks2;

import app.model.ScheduledPost;
import app.reflection.JavaHelpers;

import java.util.Comparator;

public final class LabelComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((ScheduledPost) obj).getLabel(), ((ScheduledPost) obj2).getLabel());
    }
}
