/*
 * Empty marker class that only declares it implements DataHolder and adds no members.
 */
package grid;

import com.dorderio.core.util.DataHolder;

public class TileDataHolder implements DataHolder {
}
