/*
 * Orders marketplace item versions by the larger of width and height, smallest first. For example,
 * a 400×400 version sorts before a 300×500 one, because 400 is less than 500.
 */
package app.editor;

import java.util.Comparator;

import com.dorderio.app.model.MarketplaceItem;

import com.dorderio.core.util.Extensions;

/**
 * Compares two item versions by their larger dimension.
 */
public final class MaxDimensionComparator<T> implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        // The comparator is raw, so any element that is not a MarketplaceItem.Version fails this
        // cast with a ClassCastException.
        MarketplaceItem.Version item1 = (MarketplaceItem.Version)o1;
        Float maxDim1 = Math.max(item1.getWidth(), item1.getHeight());
        MarketplaceItem.Version item2 = (MarketplaceItem.Version)o2;
        Float maxDim2 = Math.max(item2.getWidth(), item2.getHeight());
        // Equal larger dimensions compare as 0, so versions such as 200×500 and 500×100 count as
        // ties.
        return kotlin.comparisons.ComparisonsKt.compareValues(maxDim1, maxDim2);
    }
}
