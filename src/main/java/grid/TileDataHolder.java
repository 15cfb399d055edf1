package grid;

import base.DataHolder;

/**
 * Implements DataHolder but adds no fields or methods of its own.
 */
public class TileDataHolder implements DataHolder {
}
