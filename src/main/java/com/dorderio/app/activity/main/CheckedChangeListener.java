/*
 * Reacts to a checkbox or switch changing, in one of two ways chosen by kind. Kind 0 grants a team
 * member access to a design with a POST, or revokes it with a DELETE. The change is sent to the
 * company's permissions endpoint and finished by a result handler. Any other kind toggles one
 * orientation in a search filter, saves the set in user preferences and runs the search again.
 * Throwables from either branch are rethrown as they are, without being wrapped.
 */
package com.dorderio.app.activity.main;

import android.widget.CompoundButton;

import com.dorderio.app.fragments.create.SearchOptions;
import com.dorderio.app.model.Project;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.util.HelpersKt;

import app.dialogs.ServerUrls;

import app.display.PreferencesKt;

import java.util.Arrays;
import java.util.Set;

import app.model.ProjectPermission;
import app.model.TeamMember;

import okhttp3.RequestBody;

import org.json.JSONObject;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object receiver;
    public final Object argument;
    public final Object extra;

    public CheckedChangeListener(Object receiver, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        try {
            switch (kind) {
                // For kind 0, receiver is the row's view holder, argument the project and extra
                // the team activity.
                case 0: {
                    // Shares a design with a team member or withdraws the permission
                    RecyclerViewHolder holder = (TeamActivity.ViewHolder) receiver;
                    Project project = (Project) argument;
                    TeamActivity activity = (TeamActivity) extra;
                    // The position is null when the holder is not bound to a row. The member and
                    // permission are then null and nothing is sent.
                    Number position = holder.getPositionOrNull();
                    TeamMember member;
                    if (position != null) {
                        int index = position.intValue();
                        member = activity.members.get(index);
                    } else {
                        member = null;
                    }
                    ProjectPermission permission;
                    if (member != null) {
                        permission = member.getPermission(project);
                    } else {
                        permission = null;
                    }
                    // A request is sent only when the new checked state disagrees with whether a
                    // permission exists. For example, checking a member who already has a
                    // permission sends nothing, and so does any toggle while the activity is
                    // loading or for a member who is not shareable.
                    if (member != null && isChecked != (permission != null) && member.isShareable()
                            && !activity.isLoading()) {
                        if (isChecked) {
                            String path = String.format("brand/companies/%1$s/designs/%2$d/permissions",
                                    Arrays.copyOf(new Object[]{UsageKt.getCompanyId(), Long.valueOf(project.getProjectId())}, 2));
                            Long userId = member.getUserId();
                            // The permission is built with a null id, serialized, and then has its
                            // "id" key removed, so the POST body carries only the user id, the
                            // "shared" value and the 1.
                            String json = HelpersKt.toJsonString(new ProjectPermission(null, userId, "shared", 1));
                            JSONObject object = new JSONObject(json);
                            object.remove("id");
                            RequestBody body = UtilsKt.toRequestBody(object);
                            String baseUrl = ServerUrls.INSTANCE.getBaseUrl();
                            TeamAddResultHandler callback = new TeamAddResultHandler(project, activity, member);
                            // The request is sent as a POST, and TeamAddResultHandler receives the
                            // result along with the project, activity and member.
                            new FirestarterK<>(activity, path, body, baseUrl, UsageKt.isOfflineMode(), false, MethodType.POST, false, false, false, null,
                                    callback);
                        } else if (permission != null) {
                            // Unchecking addresses the existing permission by its own id. This
                            // branch can only run when that permission exists.
                            String path = String.format("brand/companies/%1$s/designs/%2$d/permissions/%3$d",
                                    Arrays.copyOf(new Object[]{UsageKt.getCompanyId(), Long.valueOf(project.getProjectId()),
                                            permission.getId()}, 3));
                            String baseUrl = ServerUrls.INSTANCE.getBaseUrl();
                            MethodType type = MethodType.DELETE;
                            TeamRemoveResultHandler callback = new TeamRemoveResultHandler(project, permission,
                                    activity, member);
                            new FirestarterK<>(activity, path, null, baseUrl, UsageKt.isOfflineMode(), false, type, false, false, false, null,
                                    callback);
                        }
                    }
                    return;
                }
                // For the default kind, receiver is the search options, argument the toggled
                // orientation and extra the full set of orientations.
                default: {
                    SearchOptions options = (SearchOptions) receiver;
                    String orientation = (String) argument;
                    Set allOrientations = (Set) extra;
                    // An empty selection stands for all orientations
                    if (isChecked) {
                        options.getOrientations().add(orientation);
                        if (options.getOrientations().size() == allOrientations.size()) {
                            options.getOrientations().clear();
                        }
                    } else {
                        if (options.getOrientations().isEmpty()) {
                            options.getOrientations().addAll(allOrientations);
                        }
                        options.getOrientations().remove(orientation);
                    }
                    // The selection is stored per search, under a key ending in the search id, so
                    // each search keeps its own orientations.
                    PreferencesKt.putStringSet2(UsageKt.getUserPrefs(), "prefsKeyLastSearchOrientationsFor_" + options.getSearchId(),
                            options.getOrientations());
                    // The search reruns after every toggle, even when the stored set comes out
                    // empty.
                    options.search(true, null);
                    return;
                }
            }
        } catch (Throwable t) {
            // Whatever was thrown, checked or not, reaches the caller unchanged. sneakyThrow never
            // actually returns.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked at run time, so no ClassCastException can
        // replace the original throwable.
        throw (T) thrown;
    }
}
