/*
 * Extends Authenticator with social sign-in and the storage of posting targets. signIn dispatches
 * per network: Instagram needs only the installed app, Facebook asks for page permissions and
 * loads the managed pages through FacebookPageLoadCallback, Twitter starts nothing, and every
 * other network goes to startOAuth. Loaded accounts come back through onAccountsLoaded, which
 * merges them into the stored targets by network and id, persists the list, hides loading and
 * reports which accounts were added and which were updated.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.Event;
import com.dorderio.core.activity.ToolbarActivity;
import com.facebook.CallbackManager;
import com.google.gson.reflect.TypeToken;

import app.display.PreferencesKt;
import app.model.SocialAccount;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import kotlin.collections.SetsKt;

public interface SocialNetworkAuthenticator extends Authenticator {

    public static final class DefaultImpls {
        public static void saveSocialTargets(SocialNetworkAuthenticator socialNetworkAuthenticator, List<SocialAccount> list) {
            // The stored list is changed in place with add and set, so getSocialTargets must
            // return a list that accepts both.
            List<SocialAccount> socialTargets = UtilsKt.getSocialTargets();
            List<SocialAccount> arrayList = new ArrayList<>();
            List<SocialAccount> arrayList2 = new ArrayList<>();
            // Accounts earlier in the same input are already merged, so a repeated account in it
            // counts as an update.
            for (SocialAccount socialAccount : list) {
                // Linear search for the index of a match; index ends as -1 when none is found.
                Iterator<SocialAccount> iterator = socialTargets.iterator();
                int index = 0;
                while (true) {
                    if (iterator.hasNext()) {
                        SocialAccount next = iterator.next();
                        if (next.getNetwork() == socialAccount.getNetwork() && Objects.equals(next.getId(), socialAccount.getId())) {
                            break;
                        }
                        index++;
                    } else {
                        index = -1;
                        break;
                    }
                }
                // For example stored [FB 1] and loaded [FB 1, FB 2]: FB 1 replaces index 0 and
                // goes to the updated list, FB 2 is appended and goes to the added list.
                if (index < 0) {
                    socialTargets.add(socialAccount);
                    arrayList.add(socialAccount);
                } else {
                    socialTargets.set(index, socialAccount);
                    arrayList2.add(socialAccount);
                }
            }
            // The anonymous TypeToken keeps the element type so the list is stored as
            // SocialAccount items.
            PreferencesKt.putObject(UsageKt.getPrefs(), "prefsKeySocialTargets", socialTargets, new TypeToken<List<SocialAccount>>() {
            });
            socialNetworkAuthenticator.setLoadingVisibility(8);
            // Called after saving, with the added accounts first and the updated ones second.
            socialNetworkAuthenticator.onTargetsChanged(arrayList, arrayList2);
        }

        public static void startAuth(SocialNetworkAuthenticator socialNetworkAuthenticator, App app, boolean isNew, boolean logOutFlow) {
            // Nothing starts when isOfflineWithToast returns true.
            if (!UsageKt.isOfflineWithToast(socialNetworkAuthenticator.getAuthActivity())) {
                switch (app) {
                    case INSTAGRAM: {
                        ToolbarActivity activity = socialNetworkAuthenticator.getAuthActivity();
                        if (activity == null) {
                            break;
                        }
                        if (app.isInstalled(activity)) {
                            // An installed Instagram app counts as authenticated at once, with a
                            // placeholder account of empty strings and no token; otherwise the
                            // store page for its package opens.
                            socialNetworkAuthenticator.onAccountAuthenticated(new SocialAccount(app, "", "", null, "", 0L, null, false, null));
                            break;
                        }
                        ToolbarActivity storeActivity = socialNetworkAuthenticator.getAuthActivity();
                        if (storeActivity != null) {
                            UtilsKt.openAppInStore(storeActivity, App.INSTAGRAM.getPackageName());
                        }
                        break;
                    }
                    case FACEBOOK: {
                        // Both page permissions are requested before the pages are fetched.
                        Set<String> permissions = SetsKt.setOf(new String[]{"pages_show_list", "pages_manage_posts"});
                        ToolbarActivity activity = socialNetworkAuthenticator.getAuthActivity();
                        if (activity != null) {
                            FacebookKt.performWithFbPermissions(activity, socialNetworkAuthenticator.getCallbackManager(), permissions,
                                    granted -> {
                                        // The pages the user manages, each with its own access token.
                                        com.facebook.GraphRequest request = com.facebook.GraphRequest.newGraphPathRequest(FacebookKt.getCurrentToken(), "me/accounts", new FacebookPageLoadCallback(socialNetworkAuthenticator, System.currentTimeMillis()));
                                        android.os.Bundle parameters = new android.os.Bundle();
                                        // Limits the reply to the fields the callback reads.
                                        parameters.putString("fields", "id,name,access_token,picture");
                                        request.setParameters(parameters);
                                        request.executeAsync();
                                        return kotlin.Unit.INSTANCE;
                                    });
                        }
                        break;
                    }
                    case TWITTER:
                        // Nothing to start for Twitter
                        break;
                    default:
                        // isNew is passed on only on this path.
                        socialNetworkAuthenticator.startOAuth(app, isNew);
                        break;
                }
            }
        }
    }

    /** Calls from Java listeners: the sign-in of [app], new when no target of it is stored yet. */
    Companion Companion = new Companion();

    final class Companion {
        public void authenticate(SocialNetworkAuthenticator authenticator, App app, boolean hasTarget, boolean follow) {
            // A sign-in is new when no target exists for the network, and logOutFlow is always
            // false from here.
            authenticator.signIn(app, !hasTarget, false);
        }
    }

    @Override
    default void signIn(App app, boolean isNew, boolean logOutFlow) {
        DefaultImpls.startAuth(this, app, isNew, logOutFlow);
    }

    /** Signs in to [app] for a new or an existing target; [follow] is the Twitter follow choice. */
    default void authenticate(App app, boolean follow) {
        boolean hasTarget = false;
        // hasTarget ends true if any stored target belongs to app; the loop reads the whole list
        // without stopping early.
        for (SocialAccount target : UtilsKt.getSocialTargets())
            hasTarget |= target.getNetwork() == app;
        Companion.authenticate(this, app, hasTarget, follow);
    }

    CallbackManager getCallbackManager();

    /** Loaded or newly authenticated accounts are saved as targets; onTargetsChanged then shows them. */
    @Override
    default void onAccountsLoaded(List<SocialAccount> list) {
        DefaultImpls.saveSocialTargets(this, list);
    }

    void onTargetsChanged(List<SocialAccount> list, List<SocialAccount> list2);
}
