/*
 * Holds a user session as Gson reads it from JSON: access_token, id, username, full_name and
 * profile_picture map onto five string fields that start as null and stay null when their key is
 * missing. Getters expose four of them; within this class username is read only by equals,
 * hashCode and toString. Two sessions are equal when all five fields match, nulls included.
 */
package app.callbacks2;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class UserSession {
    @SerializedName("access_token")
    private String accessToken = null;
    @SerializedName("id")
    private String userId = null;
    @SerializedName("username")
    private String username = null;
    @SerializedName("full_name")
    private String fullName = null;
    @SerializedName("profile_picture")
    private String imageUrl = null;

    public final String getFullName() {
        return fullName;
    }

    public final String getUserId() {
        return userId;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof UserSession))
            return false;
        UserSession other = (UserSession) o;
        if (!Objects.equals(accessToken, other.accessToken))
            return false;
        if (!Objects.equals(userId, other.userId))
            return false;
        if (!Objects.equals(username, other.username))
            return false;
        if (!Objects.equals(fullName, other.fullName))
            return false;
        if (!Objects.equals(imageUrl, other.imageUrl))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the five fields equals compares, in the same order, as
        // ((((a*31+b)*31+c)*31+d)*31+e) with null as 0, so equal sessions hash alike and an
        // all-null session hashes to 0.
        int result = (accessToken == null ? 0 : accessToken.hashCode()) * 31;
        result = (result + (userId == null ? 0 : userId.hashCode())) * 31;
        result = (result + (username == null ? 0 : username.hashCode())) * 31;
        result = (result + (fullName == null ? 0 : fullName.hashCode())) * 31;
        return result + (imageUrl != null ? imageUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field under a short label, for example User(token=null, id=null,
        // username=null, fullName=null, imageUrl=null) for a session parsed from empty JSON.
        return new StringBuilder("User(token=").append(accessToken).append(", id=").append(userId)
                .append(", username=").append(username).append(", fullName=").append(fullName)
                .append(", imageUrl=").append(imageUrl).append(')').toString();
    }
}
