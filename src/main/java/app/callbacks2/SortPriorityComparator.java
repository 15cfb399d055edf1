/*
 * Sorts Format entries by a computed priority score, lowest first.
 */
package app.callbacks2;

import app.model.Format;
import app.reflection.JavaHelpers;

import java.util.Comparator;

public final class SortPriorityComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Example: id 5, not custom, name "A4" scores 2; id 0, custom, empty name scores
        // 1000+10000+100000 = 111000.
        Format first = (Format) obj;
        Format second = (Format) obj2;
        // Known ids first, custom ones after, then shorter non-empty names first
        return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf((first.getId() != 0L ? 0 : 1000) + (first.isCustom() ? 10000 : 0) + (first.getName().length() > 0 ? first.getName().length() : 100000)), Integer.valueOf((second.getId() != 0L ? 0 : 1000) + (second.isCustom() ? 10000 : 0) + (second.getName().length() > 0 ? second.getName().length() : 100000)));
    }
}
