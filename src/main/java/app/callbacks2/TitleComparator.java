/*
 * Orders FontFamily items by family name with compareValues, so null names sort first.
 */
package app.callbacks2;

import app.model.FontFamily;
import app.reflection.JavaHelpers;

import java.util.Comparator;

public final class TitleComparator<T> implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((FontFamily) obj).getFamily(), ((FontFamily) obj2).getFamily());
    }
}
