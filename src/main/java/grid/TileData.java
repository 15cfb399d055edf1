/*
 * Value holder for a set of tile arrays together with a minimum and maximum decoded from unsigned
 * bytes. The constructor derives range from the two. equals compares every field, using helpers
 * for the nested arrays, and hashCode folds the same seven fields with multiplier 37.
 */
package grid;

import app.core.FragmentUtils;

import grid.ArrayHash;

public class TileData {

    public int minValue;
    public int maxValue;
    public int range;
    public short[][][] primaryTiles;
    public short[][][] secondaryTiles;
    public short[][] tileIndex;
    public short[] tileMap;

    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof TileData){
            TileData that = (TileData) o;
            return (this.minValue == that.minValue 
                    && this.maxValue == that.maxValue
                    && this.range == that.range 
                    && FragmentUtils.equals3D(this.primaryTiles, that.primaryTiles) 
                    && FragmentUtils.equals3D(this.secondaryTiles, that.secondaryTiles)  
                    && FragmentUtils.equals2D(this.tileIndex, that.tileIndex)  
                    && FragmentUtils.equals1D(this.tileMap, that.tileMap)
            );
        }
        return false;
    }

    public TileData(byte min, byte max,
                    short[][][] primaryTiles, short[][][] secondaryTiles,
                    short[][] tileIndex, short[] tileMap) {
        // Masking with 0xff reads the byte as unsigned, so byte -1 becomes 255 and both values lie
        // between 0 and 255.
        this.minValue = min & 0xff;
        this.maxValue = max & 0xff;
        // Example: min 10 and max (byte) 200, stored as -56, give 200 - 10 = 190. range can be
        // negative when min exceeds max.
        this.range = maxValue - minValue;
        this.primaryTiles = primaryTiles;
        this.secondaryTiles = secondaryTiles;
        this.tileIndex = tileIndex;
        this.tileMap = tileMap;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Each step multiplies the running hash by 37 before adding the next field, so the order
        // of the fields affects the result.
        hash = (hash * 37 + this.minValue);
        hash = (hash * 37 + this.maxValue); 
        hash = (hash * 37 + this.range); 
        hash = (hash * 37 + ArrayHash.hash3D(primaryTiles));
        hash = (hash * 37 + ArrayHash.hash3D(secondaryTiles));
        hash = (hash * 37 + ArrayHash.hash2D(tileIndex));
        hash = (hash * 37 + ArrayHash.hash1D(tileMap));
        return hash;
    }
}
