/*
 * Models a node in a category tree read from the JSON keys alias, title and category, the last
 * holding the child nodes. comparator sorts by title with the alias "other" last, and buildPath
 * searches a list of trees depth first for this node.
 */
package app.model;

import app.display.ResourceHelper;
import com.dorderio.invitations.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class Category {

    public static final Companion companion = new Companion();
    public static final Category otherCategory = new Category("other", ResourceHelper.getString(R.string.other), null);

    /**
     * Orders by title, ignoring case, with the "other" category last.
     */
    public static final Comparator<Category> comparator = (a, b) -> {
        // When exactly one side is "other", that side sorts last.
        if ("other".equals(a.alias) != "other".equals(b.alias))
            return "other".equals(a.alias) ? 1 : -1;
        return String.CASE_INSENSITIVE_ORDER.compare(a.title == null ? "" : a.title, b.title == null ? "" : b.title);
    };

    @SerializedName("alias")
    private final String alias;

    @SerializedName("title")
    private final String title;

    @SerializedName("category")
    private final List<Category> subcategories;

    // The list argument is not stored; subcategories start out null.
    public Category(String alias, String title, List<Category> subcategories) {
        this.alias = alias;
        this.title = title;
        this.subcategories = null;
    }

    public final void clearSubcategories() {
        List<Category> list = this.subcategories;
        if (list != null) {
            list.clear();
        }

    }

    /**
     * Returns the ancestor titles joined by " > ". For Events > Weddings > Rustic, Rustic yields
     * "Events > Weddings", a node found directly in the list yields "", and a node found nowhere
     * yields null.
     */
    public final String buildPath(List<Category> categories) {
        Iterator<Category> iterator = categories.iterator();

        Category category;
        String base;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            category = iterator.next();
            // Category doesn't override equals, so only this very instance matches.
            if (Objects.equals(category, this)) {
                return "";
            }

            // A null result means this node isn't under that branch, so the loop tries the next
            // sibling.
            base = this.buildPath(category.getSubcategories());
        }
        while (base == null);

        String categoryTitle = category.title;
        // An untitled ancestor appears in the path as the error string.
        if (categoryTitle == null) {
            categoryTitle = ResourceHelper.getString(R.string.error);
        }
        return base.length() == 0 ? categoryTitle : categoryTitle + " > " + base;
    }

    public final String getAlias() {
        return this.alias;
    }

    /**
     * A missing list yields a fresh empty list on each call, so adding to it changes nothing
     * stored.
     */
    public final List<Category> getSubcategories() {
        List<Category> subcategories = this.subcategories;
        if (subcategories == null) {
            subcategories = new ArrayList<>();
        }
        return subcategories;
    }

    public final String getTitle() {
        return this.title;
    }

    public static final class Companion {
    }
}
