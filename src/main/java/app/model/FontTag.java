/*
 * A font reference with an id, optional alternative names and a mutable numeric weight that
 * decides boldness.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class FontTag {
    @SerializedName("id")
    private final String id;

    @SerializedName("alt")
    private final List<String> alt;

    @SerializedName("weight")
    private int weight;

    // Bit 4 of defaults leaves the weight at 1
    public FontTag(String id) {
        // Passes 4 so the weight argument of 0 is ignored and the tag starts at weight 1.
        this(id, null, 0, 4);
    }

    /**
     * Only bit 4 of defaults is read; alt is stored as given and may be null.
     */
    public FontTag(String id, List alt, int weight, final int defaults) {
        int actualWeight = (defaults & 4) != 0 ? 1 : weight;
        this.id = id;
        this.alt = alt;
        this.weight = actualWeight;
    }

    public final String getId() {
        return this.id;
    }

    public final List<String> getAlt() {
        return this.alt;
    }

    public final int getWeight() {
        return this.weight;
    }

    public final void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Weights 3 and above count as bold, so the default weight of 1 does not.
     */
    public final boolean isBold() {
        return this.weight > 2;
    }
}
