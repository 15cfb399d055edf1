/*
 * Handles the Graph API album-list response for FacebookAlbumPicker; kind 0 is the only case, and
 * any other kind does nothing at all. On success the album list is rebuilt: cleared, then a "me"
 * tagged-photos entry is added if the access token holds user_photos, then the response albums are
 * appended. Exactly one resulting album posts an event to open it directly. On error a sign-in
 * event is posted when the error has a recovery message. Both paths then cache the album list and
 * clear loading.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.invitations.R;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.instrument.crashreport.CrashHandler;
import com.facebook.internal.instrument.errorreport.ErrorReportHandler;
import com.facebook.login.DeviceAuthDialog;

import app.display.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import com.dorderio.app.model.FacebookAlbum;

/**
 * Graph callback dispatched by kind. Kind 0 fills a FacebookAlbumPicker.
 */
public final class GraphResponseHandler implements GraphRequest.Callback {
    public final int kind;
    public final Object target;

    @Override // com.facebook.GraphRequest.Callback
    public final void onCompleted(GraphResponse graphResponse) {
        // Kinds other than 0 fall through without caching or clearing the loading state.
        switch (this.kind) {
            case 0: {
                FacebookAlbumPicker albumPicker = (FacebookAlbumPicker) this.target;
                if (!FacebookKt.handleGraphError(graphResponse, albumPicker.getActivity())) {
                    // Only the success path clears the list. On error, the previous albums stay
                    // and are re-cached below.
                    albumPicker.albums.clear();
                    String[] permissions = {"user_photos"};
                    AccessToken token = FacebookKt.getAccessToken();
                    // Stays false with no access token, so the tagged entry is not added.
                    boolean canSeeTaggedPhotos = false;
                    if (token != null) {
                        // Every requested permission except public_profile must be granted
                        List<String> required = new ArrayList<>();
                        for (String permission : permissions) {
                            // public_profile is excluded from the check. With the single
                            // permission here, the required list is just user_photos.
                            if (!Intrinsics.areEqual(permission, "public_profile")) {
                                required.add(permission);
                            }
                        }
                        boolean allGranted = true;
                        for (String permission : required) {
                            // Stops at the first permission the token lacks.
                            if (!token.getPermissions().contains(permission)) {
                                allGranted = false;
                                break;
                            }
                        }
                        canSeeTaggedPhotos = allGranted;
                    }
                    if (canSeeTaggedPhotos) {
                        albumPicker.albums.add(new FacebookAlbum("me", ResourceHelper.getString(R.string.drawer_tagged_in), "2131231573"));
                    }
                    FacebookKt.mapResponseData(graphResponse, albumPicker.albums, FacebookAlbumFromJson.INSTANCE);
                    // The tagged entry counts toward this size. If user_photos is granted and the
                    // response has no albums, the list is just ["me"], so size is 1 and that entry
                    // is opened.
                    if (albumPicker.albums.size() == 1) {
                        // single() cannot throw here because the size was just checked to be 1.
                        new Event("cmdLoadFacebookAlbum", (Object) kotlin.collections.CollectionsKt.single(albumPicker.albums)).post(0L);
                    }
                } else {
                    FacebookRequestError error = graphResponse.getError();
                    if ((error != null ? error.getErrorRecoveryMessage() : null) != null) {
                        new Event("cmdShowFacebookSignIn").post(0L);
                    }
                }
                // Runs after both the success and the error branch, so the picker always leaves
                // the loading state.
                albumPicker.setCachedItems(albumPicker.albums);
                Recycler.DefaultImpls.clearLoading(albumPicker);
                return;
            }
        }
    }

    public GraphResponseHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
