/*
 * Navigation entry with a Gson-mapped id and name, plus one static stack shared by all callers;
 * the id at the top of that stack is the current id, or 0 when the stack is empty.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.Stack;

public final class NavigationItem {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    public static final NavigationItem INSTANCE = null;

    public static Stack<NavigationItem> stack = new Stack<>();

    public static final long currentId() {
        return stack.empty() ? 0L : stack.peek().getId();
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
