/*
 * Associates a mutable size with an index and an AppInfo, exposing the size through the SizeHolder
 * accessors.
 */
package app.model;

import com.dorderio.app.model.Size;

public final class SizedElement implements SizeHolder {
    /**
     * Being transient, size is skipped by Java serialization and by Gson's default field handling.
     */
    public transient Size size;
    public final int index;
    public final AppInfo format;

    public SizedElement(final int index, final AppInfo format) {
        this.index = index;
        this.format = format;
    }

    @Override
    public void setSize(Size size) {
        this.size = size;
    }

    @Override
    public Size getSize() {
        return this.size;
    }
}
