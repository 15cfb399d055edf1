/*
 * Gson-mapped permission record with id, user id, type and email. The four-argument constructor
 * uses a bit mask to null out fields: bit 2 clears userId and bit 4 clears type, so the value 7
 * passed by the no-arg constructor leaves every field null. equals, hashCode and toString cover
 * only id, userId and type, so two permissions that differ only in email are equal.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public final class ProjectPermission {

    @SerializedName("id")
    private Long id;

    @SerializedName("user")
    private Long userId;

    @SerializedName("type")
    private String type;

    /** The invited address, for a permission given by email. */
    @SerializedName("email")
    private String email;

    public ProjectPermission() {
        this(null, null, null, 7);
    }

    public final Long getId() {
        return this.id;
    }

    public final Long getUserId() {
        return this.userId;
    }

    public final String getEmail() {
        return this.email;
    }

    public ProjectPermission(Long id, Long userId, String type, int defaults) {
        // Example: defaults 2 with userId 5 and type "edit" stores a null userId and keeps "edit".
        Long userIdValue = (defaults & 2) != 0 ? null : userId;
        String typeValue = (defaults & 4) != 0 ? null : type;
        // id is stored as passed in, whatever the defaults bits.
        this.id = id;
        this.userId = userIdValue;
        this.type = typeValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProjectPermission)) {
            return false;
        }
        ProjectPermission projectPermission = (ProjectPermission) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, projectPermission.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.userId, projectPermission.userId)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.type, projectPermission.type);
    }

    @Override
    public int hashCode() {
        Long id = this.id;
        // Combines as (h(id) * 31 + h(userId)) * 31 + h(type), with 0 for each null field, which
        // is consistent with equals.
        int hash = (id == null ? 0 : id.hashCode()) * 31;
        Long userId = this.userId;
        return ((hash + (userId != null ? userId.hashCode() : 0)) * 31) + (this.type != null ? this.type.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ProjectPermission(id=" + this.id + ", userId=" + this.userId + ", type=" + this.type + ')';
    }
}
