/*
 * Carries the ScheduledPost type that clone passes to fromJson.
 */
package app.model;

import com.google.gson.reflect.TypeToken;

public final class ScheduledPostTypeToken extends TypeToken<ScheduledPost> {
}
