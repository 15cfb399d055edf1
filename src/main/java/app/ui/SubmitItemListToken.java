package app.ui;

import app.model.ScheduledPost;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token that keeps the element type of a List of ScheduledPost.
 */
public final class SubmitItemListToken extends TypeToken<List<? extends ScheduledPost>> {
}
