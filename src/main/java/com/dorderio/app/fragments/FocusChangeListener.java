/*
 * Handles focus loss for two inline-edit lists, chosen by kind. Kind 0 commits a folder rename in
 * ProjectFolders by sending a PATCH request. Any other kind ends editing on a Layers row, hides
 * the keyboard and saves the layer. The two objects held in first and second are cast according to
 * kind, so the caller must pass them in the order that kind expects. Checked exceptions from the
 * body propagate unwrapped through rethrow.
 */
package com.dorderio.app.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.fragments.editor.Layers;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;

import app.dialogs.ServerUrls;

import app.display.ResourceHelper;

import java.util.Arrays;

import app.model.NavigationItem;

import okhttp3.RequestBody;

import org.json.JSONObject;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    /**
     * Kind 0 expects first to be ProjectFolders and second its ViewHolder. Any other value expects
     * the reverse order, with first a Layers.ViewHolder and second the Layers.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        try {
            switch (this.kind) {
                case 0: {
                    ProjectFolders projectFolders = (ProjectFolders) this.first;
                    ProjectFolders.ViewHolder viewHolder = (ProjectFolders.ViewHolder) this.second;
                    int hashCode = projectFolders.hashCode();
                    // The trimmed name is read on both focus gain and focus loss, but it is only
                    // used on loss.
                    String name = HelpersKt.getTrimmedText(viewHolder.nameField);
                    if (!hasFocus) {
                        // A null position means the holder is no longer bound to a row, so nothing
                        // is renamed.
                        Number position = viewHolder.getValidPosition();
                        if (position != null) {
                            NavigationItem folder = projectFolders.items.get(position.intValue());
                            // Rename the folder on the server once the edited name is committed
                            if (!Intrinsics.areEqual(name, folder.getName()) && name.length() > 0) {
                                viewHolder.nameField.setEnabled(false);
                                projectFolders.setLoading(true);
                                String cacheKey = projectFolders.getDefaultCacheKey();
                                // For company id "c1" and folder id 7, the path is
                                // "brand/companies/c1/designs-folders/7".
                                String path = String.format("brand/companies/%1$s/designs-folders/%2$s",
                                        Arrays.copyOf(new Object[]{UsageKt.getCompanyId(), String.valueOf(folder.getId())}, 2));
                                JSONObject params = new JSONObject().put("name", name);
                                FragmentActivity activity = projectFolders.getActivity();
                                RequestBody body = UtilsKt.toRequestBody(params);
                                String baseUrl = ServerUrls.INSTANCE.getBaseUrl();
                                MethodType type = MethodType.PATCH;
                                // onFolderRenamed builds the response handler from the folder, the
                                // new name and the holder, so it can act on the same row that
                                // started the edit.
                                kotlin.jvm.functions.Function1 callback = projectFolders.onFolderRenamed(folder, name,
                                        viewHolder);
                                // The instance is not kept. Everything the request needs, such as
                                // path, JSON body, base URL, offline flag, PATCH method and
                                // callback, goes into the constructor.
                                new FirestarterK<>(activity, path, body, baseUrl, UsageKt.isOfflineMode(), false, type, false, false, false,
                                        null, callback);
                            }
                        }
                    }
                    return;
                }
                default: {
                    Layers.ViewHolder viewHolder = (Layers.ViewHolder) this.first;
                    Layers layers = (Layers) this.second;
                    if (!hasFocus) {
                        // Editing mode is turned off before the row is saved, whether or not a
                        // valid position follows.
                        viewHolder.setEditing(false);
                        ResourceHelper.hideKeyboard(view);
                        Number position = viewHolder.getValidPosition();
                        if (position != null) {
                            EditorElement element = layers.items.get(position.intValue());
                            // A null entry at a valid position is skipped rather than passed to
                            // updateLayer.
                            if (element != null) {
                                layers.updateLayer(element, false);
                            }
                        }
                    }
                    return;
                }
            }

        } catch (Throwable thrown) {
            // For example, a JSONException from put reaches the caller as-is rather than wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site. The cast is erased, so the original
        // throwable is thrown unchanged without a checked declaration.
        throw (T) thrown;
    }

    /**
     * Argument order is first, second, kind, and it must match the casts in onFocusChange for the
     * given kind.
     */
    public FocusChangeListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
