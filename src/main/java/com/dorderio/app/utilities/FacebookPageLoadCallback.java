/*
 * Handles the reply to the Graph request for the pages a user manages and turns each page into a
 * SocialAccount for the authenticator. A Graph error is left to handleGraphError and only ends the
 * loading state here. A reply with pages passes them to onAccountsLoaded, while a reply with none
 * shows an alert naming the network instead. The request time given at construction is the base
 * for each page token's expiry.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.invitations.R;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import app.display.ResourceHelper;
import app.model.SocialAccount;
import app.core.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookPageLoadCallback implements GraphRequest.Callback {
    public final SocialNetworkAuthenticator authenticator;
    /**
     * Milliseconds when the request was built; page expiry times are counted from it, not from
     * when the reply arrives.
     */
    public final long requestTime;

    public FacebookPageLoadCallback(SocialNetworkAuthenticator socialNetworkAuthenticator, long j5) {
        this.authenticator = socialNetworkAuthenticator;
        this.requestTime = j5;
    }

    @Override // com.facebook.GraphRequest.Callback
    public final void onCompleted(GraphResponse graphResponse) {
        SocialNetworkAuthenticator socialNetworkAuthenticator = this.authenticator;
        long j5 = this.requestTime;
        AppLogger.log("Facebook scheduler page access: " + graphResponse.getRawResponse());
        // handleGraphError returns true when it found an error, and the else branch then only ends
        // loading.
        if (!FacebookKt.handleGraphError(graphResponse, socialNetworkAuthenticator.getAuthActivity())) {
            List<SocialAccount> arrayList = new ArrayList<>();
            JSONObject jSONObject = graphResponse.getJsonObject();
            // A missing body or missing "data" array leaves the list empty, which leads to the
            // alert below just as zero pages would.
            if (jSONObject != null) {
                JSONArray optJSONArray = jSONObject.optJSONArray("data");
                if (optJSONArray != null) {
                    UtilsKt.mapJsonArrayTo(optJSONArray, arrayList, page -> {
                        // A page token with a lifetime expires that many seconds after the request.
                        JSONObject picture = page.optJSONObject("picture");
                        JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
                        // For example requestTime 1,000,000 and expires_in 3600 give 1,000,000 +
                        // 3,600,000 = 4,600,000 ms, and a page without expires_in gets 0; a page
                        // without picture.data gets a null image URL.
                        return new SocialAccount(page.optString("id"), page.optString("name"), pictureData != null ? pictureData.optString("url", null) : null,
                                page.optString("access_token", null), App.FACEBOOK, null, page.has("expires_in") ? j5 + page.optLong("expires_in") * 1000L : 0L, true);
                    });
                }
            }
            if (!arrayList.isEmpty()) {
                socialNetworkAuthenticator.onAccountsLoaded(arrayList);
            } else {
                ToolbarActivity activity = socialNetworkAuthenticator.getAuthActivity();
                // Loading stays visible while the alert is up; with no auth activity no alert is
                // built.
                AppCompatDialogsKt.showAlertWithButtonDescriptions(activity != null
                        ? AppCompatDialogsKt.createAlertCompatWithMessage(activity,
                        ResourceHelper.getStringWithArgs(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1,
                        App.FACEBOOK.getTitle()), ResourceHelper.getString(R.string.sorry),
                        builder -> {
                            // Closing the alert ends the loading state.
                            builder.positiveButton(android.R.string.ok, dialog -> {
                                socialNetworkAuthenticator.setLoadingVisibility(8);
                                return kotlin.Unit.INSTANCE;
                            });
                            return kotlin.Unit.INSTANCE;
                        }) : null);
            }
        } else {
            socialNetworkAuthenticator.setLoadingVisibility(8);
        }
    }
}
