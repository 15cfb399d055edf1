/*
 * Resource that carries text: the flag goes to the base class and kind is kept for callers, while
 * getText returns the same text for every kind.
 */
package app.resource;

import com.dorderio.core.util.Resource;

public class ResourceText extends Resource {

    public final int kind;

    private final String text;

    public ResourceText(boolean flag, String text, int kind) {
        super(flag);
        this.kind = kind;
        this.text = text;
    }

    public String getText() {
        switch (kind) {
            case 0:
                return this.text;
            default:
                return this.text;
        }
    }
}
