/*
 * Shows a sheet-style dialog that offers an upgrade, or unlocks features once the user shares,
 * likes, follows or invites. onCreate reads the required "argReason" argument, and that reason
 * then chooses the title and description text. initContent wires up each social button and hides
 * any whose preference key is already true. A completed share goes through recordShare, which
 * stores the key, logs analytics and calls notifySharedLove to post an event and dismiss.
 * Dismissing without sharing posts a cancellation event instead, and views are looked up lazily
 * through viewCache, which is cleared when the view hierarchy goes away.
 */
package app.callbacks2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AlertDialog;

import com.dorderio.core.util.StringBuilders;
import app.core.FragmentUtils;
import app.display.PreferencesKt;
import app.display.ResourceHelper;
import kotlin.jvm.internal.Intrinsics;
import app.ui2.NoOpDialogClickListener;
import app.ui2.IndexedClickListener;
import kotlin.collections.MapsKt;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.ShareYourLoveClickListener;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.popup;
import com.dorderio.app.utilities.test.shareYourLove;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public final class ShareYourLoveDialog extends DialogScreenFragment {
    /** Read by the dialogs' shared button listener, NoOpDialogClickListener. */
    public static final int CLASS_ID = 0;

    public static final int DEFAULT_INT = 0;
    /**
     * Comes from the "argReason" argument and is set in onCreate; getTitleRes and initContent
     * throw if it is still unset.
     */
    public String reason;
    /**
     * Preference key of a share still waiting to be recorded; onStart records it and recordShare
     * clears it.
     */
    public String pendingShare;
    /**
     * Becomes true once a share is recorded or pro is unlocked, which stops beforeDismiss from
     * posting the cancellation event.
     */
    public boolean shared;
    public final String title;
    public final DialogScreenFragment.Type type;
    /**
     * Holds views found by id until clearViews or onDestroyView, so no view from a destroyed
     * layout is returned.
     */
    public Map<Integer, View> viewCache;

    public ShareYourLoveDialog() {
        super();
        this.viewCache = new LinkedHashMap();
        this.title = "Share your Love";
        this.type = DialogScreenFragment.Type.SHEET;
    }

    /**
     * Returns the cached view for id, or else finds it in the fragment's root view and caches it.
     * Misses are not cached, so a missing id is searched again on every call, and with no root
     * view the result is null.
     */
    public View getCachedView(int id) {
        View it;
        View view = this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View root = getView();
        if (root == null || (it = root.findViewById(id)) == null) {
            return null;
        }
        this.viewCache.put(Integer.valueOf(id), it);
        return it;
    }

    @Override
    public void clearViews() {
        this.viewCache.clear();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_share_your_love;
    }

    @Override
    public int getTitleRes() {
        // The first case-insensitive match wins. A reason containing "download" gets the downloads
        // title even if it also contains "share"; "Share more" gives share_freely and "Images"
        // gives want_more_images_q. An unset reason throws.
        String str = this.reason;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reason");
            throw null;
        } else if (kotlin.text.StringsKt.contains(str, "download", true)) {
            return R.string.unlimited_downloads;
        } else {
            String str2 = this.reason;
            if (str2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("reason");
                throw null;
            } else if (kotlin.text.StringsKt.contains(str2, "share", true)) {
                return R.string.share_freely;
            } else {
                return R.string.want_more_images_q;
            }
        }
    }

    @Override
    public String getScreenName() {
        return this.title;
    }

    @Override
    public DialogScreenFragment.Type getDialogType() {
        return this.type;
    }

    @Override
    public void configureAlert(AlertDialog.Builder db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // Puts the upgrade action on the positive button and a plain cancel on the negative one.
        db.setPositiveButton(R.string.upgrade, NoOpDialogClickListener.stripePaymentListener);
        db.setNegativeButton(android.R.string.cancel, IndexedClickListener.FRAGMENT_4);
    }

    @Override
    public void onShowAlertDialog(AlertDialog d) {
        Intrinsics.checkNotNullParameter(d, "d");
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The buttons exist
        // only once the dialog is shown, which is why this runs here rather than in
        // configureAlert.
        shareYourLove.button.upgrade.INSTANCE.set(d.getButton(-1));
        popup.button.cancel.INSTANCE.set(d.getButton(-2));
        // Setting a click listener on the shown button replaces the dialog's own handler. The
        // listener given in configureAlert then no longer runs for Upgrade, and the dialog does
        // not close itself on that click.
        d.getButton(-1).setOnClickListener(new LikeFollowInviteClickListener(this, 3));
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        int descriptionRes;
        // Each social button is handed to its shareYourLove.button holder before any text or
        // listener is set.
        shareYourLove.button.likeOnFacebook.INSTANCE.set((TextView) getCachedView(R.id.bFacebookLike));
        shareYourLove.button.shareOnFacebook.INSTANCE.set((TextView) getCachedView(R.id.bFacebookShare));
        shareYourLove.button.likeOnInstagram.INSTANCE.set((TextView) getCachedView(R.id.bInstagramLike));
        shareYourLove.button.followOnTwitter.INSTANCE.set((TextView) getCachedView(R.id.bTwitterFollow));
        shareYourLove.button.postOnTwitter.INSTANCE.set((TextView) getCachedView(R.id.bTwitterShare));
        shareYourLove.button.inviteFriendsByEmail.INSTANCE.set((TextView) getCachedView(R.id.bInviteEmail));
        shareYourLove.button.inviteFriendViaOtherApp.INSTANCE.set((TextView) getCachedView(R.id.bInviteMisc));
        TextView tvDescription = (TextView) getCachedView(R.id.tvDescription);
        String str = this.reason;
        // reason must have been set by onCreate; the final else branch throws if it was not.
        if (str != null) {
            // Reasons containing "download" or "share" (case-insensitive) get the
            // unlimited-downloads text, and all others get the free-images text; either text is
            // formatted with the app name.
            if (kotlin.text.StringsKt.contains(str, "download", true)) {
                descriptionRes = R.string.upgrade_now_or_share_your_love_for_s_and_get_unlimited_downloads;
            } else {
                String str2 = this.reason;
                if (str2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("reason");
                    throw null;
                } else if (kotlin.text.StringsKt.contains(str2, "share", true)) {
                    descriptionRes = R.string.upgrade_now_or_share_your_love_for_s_and_get_unlimited_downloads;
                } else {
                    descriptionRes = R.string.upgrade_now_or_share_your_love_for_s_and_get_unlimited_free_images;
                }
            }
            tvDescription.setText(ResourceHelper.getStringWithArgs(descriptionRes, AppConfig.INSTANCE.getAppName()));
            TextView bTwitterShare = (TextView) getCachedView(R.id.bTwitterShare);
            // The Twitter post label is filled in with the hashtag string resource.
            bTwitterShare.setText(ResourceHelper.getStringWithArgs(R.string.post_hash_s_on_twitter, ResourceHelper.getString(R.string.hashtag)));
            View it = getCachedView(R.id.bFacebookLike);
            Intrinsics.checkNotNullExpressionValue(it, "bFacebookLike");
            // A button whose preference key is already true is hidden and gets no listener; the
            // rest get listeners that share a class and are told apart by the index argument.
            View b = hideIfUnlocked(it, "prefsKeyFacebookLiked");
            if (b != null) {
                b.setOnClickListener(new LikeFollowInviteClickListener(this, 0));
            }
            View it2 = getCachedView(R.id.bFacebookShare);
            Intrinsics.checkNotNullExpressionValue(it2, "bFacebookShare");
            View hideIfUnlocked = hideIfUnlocked(it2, "prefsKeyFacebookShared");
            if (hideIfUnlocked != null) {
                hideIfUnlocked.setOnClickListener(new ShareClickListener(this, 0));
            }
            View it3 = getCachedView(R.id.bInstagramLike);
            Intrinsics.checkNotNullExpressionValue(it3, "bInstagramLike");
            View hideIfUnlocked2 = hideIfUnlocked(it3, "prefsKeyInstagramLiked");
            if (hideIfUnlocked2 != null) {
                hideIfUnlocked2.setOnClickListener(new ShareYourLoveClickListener(this, 0));
            }
            View it4 = getCachedView(R.id.bTwitterFollow);
            Intrinsics.checkNotNullExpressionValue(it4, "bTwitterFollow");
            View hideIfUnlocked3 = hideIfUnlocked(it4, "prefsKeyTwitterFollowing");
            if (hideIfUnlocked3 != null) {
                hideIfUnlocked3.setOnClickListener(new LikeFollowInviteClickListener(this, 1));
            }
            View it5 = getCachedView(R.id.bTwitterShare);
            Intrinsics.checkNotNullExpressionValue(it5, "bTwitterShare");
            View hideIfUnlocked4 = hideIfUnlocked(it5, "prefsKeyTwitterShared");
            if (hideIfUnlocked4 != null) {
                hideIfUnlocked4.setOnClickListener(new ShareClickListener(this, 1));
            }
            // The email invite is never hidden, because no preference key is checked for it.
            TextView bInviteEmail = (TextView) getCachedView(R.id.bInviteEmail);
            bInviteEmail.setOnClickListener(new ShareYourLoveClickListener(this, 1));
            TextView bInviteMisc = (TextView) getCachedView(R.id.bInviteMisc);
            Intrinsics.checkNotNullExpressionValue(bInviteMisc, "bInviteMisc");
            View hideIfUnlocked5 = hideIfUnlocked(bInviteMisc, "prefsKeyMiscInvited");
            if (hideIfUnlocked5 != null) {
                hideIfUnlocked5.setOnClickListener(new LikeFollowInviteClickListener(this, 2));
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("reason");
            throw null;
        }
    }

    @Override
    public void beforeDismiss() {
        // Cancellation is reported only when the dialog closes without a recorded share or unlock.
        if (!this.shared) {
            new Event("cmdShareLoveCancelled", (int) FragmentUtils.getUniqueId(this)).post(0L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 9000 records the Facebook share (-1 is
        // Activity.RESULT_OK); any other result leaves prefsKeyFacebookShared untouched.
        if (requestCode == 9000 && resultCode == -1) {
            recordShare("prefsKeyFacebookShared");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy, so they are dropped here.
        this.viewCache.clear();
    }

    /**
     * Event-bus handler: a pro unlock closes the dialog just as a share does, and any other
     * command is ignored.
     */
    public final void onEventMainThread(Event event) {
        if (Intrinsics.areEqual(event.getCommand(), "cmdNotifyProUnlocked")) {
            notifySharedLove();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = FragmentUtils.getArgs(this);
        // The reason argument is required; a missing value throws before reason is set.
        String string = arguments.getString("argReason");
        if (string != null) {
            this.reason = string;
            // The analytics event is logged only on first creation, not on restore from saved
            // state, so a recreated dialog is not counted twice; e.g. reason "downloads" logs
            // "Share love to downloads".
            if (savedInstanceState == null) {
                StringBuilder builder = StringBuilders.create("Share love to ");
                String str = this.reason;
                if (str != null) {
                    Analytics.logSimpleEvent(builder.append(str).toString());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("reason");
                    throw null;
                }
            }
        } else {
            Intrinsics.checkNotNull(string);
            throw null;
        }
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();
        // A key still pending is recorded here on start, and recording it also dismisses the
        // dialog through notifySharedLove.
        String str = this.pendingShare;
        if (str != null) {
            Intrinsics.checkNotNull(str);
            recordShare(str);
        }
    }

    public final void notifySharedLove() {
        // shared is set first, so any later beforeDismiss call skips the cancellation event.
        this.shared = true;
        new Event("cmdNotifySharedLove", (int) FragmentUtils.getUniqueId(this)).post(0L);
        dismiss();
    }

    public final void recordShare(String key) {
        // Marks key true in the default preferences and sets prefsKeyUnlockedImageSearch in the
        // usage preferences before anything else runs.
        PreferencesKt.putBoolean2(PreferencesKt.getDefaultPreferences(null, 1), key, true);
        PreferencesKt.putBoolean2(UsageKt.getPrefs(), "prefsKeyUnlockedImageSearch", true);
        this.pendingShare = null;
        // Maps the preference key to an analytics label, e.g. "prefsKeyTwitterShared" becomes
        // "twitter_share" and "email" becomes "email_invite"; any key not listed is logged as
        // "unknown".
        switch (key) {
            case "prefsKeyMiscInvited":
                key = "external_invite";
                break;
            case "prefsKeyInstagramLiked":
                key = "instagram_like";
                break;
            case "prefsKeyTwitterFollowing":
                key = "twitter_follow";
                break;
            case "email":
                key = "email_invite";
                break;
            case "prefsKeyInstagramShared":
                key = "instagram_share";
                break;
            case "prefsKeyFacebookShared":
                key = "facebook_share";
                break;
            case "prefsKeyTwitterShared":
                key = "twitter_share";
                break;
            case "prefsKeyFacebookLiked":
                key = "facebook_like";
                break;
            default:
                key = "unknown";
                break;
        }
        Analytics.logEvent("Share the love", MapsKt.mapOf(new Pair<>("via", key)));
        notifySharedLove();
    }

    /**
     * When key is already true, hides the button (8 is View.GONE) and returns null, so callers
     * skip attaching a listener; otherwise returns the button unchanged.
     */
    public final View hideIfUnlocked(View button, String key) {
        if (PreferencesKt.getBoolean(PreferencesKt.getDefaultPreferences(null, 1), key)) {
            button.setVisibility(8);
            return null;
        }
        return button;
    }
}
