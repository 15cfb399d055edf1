/*
 * Dispatches a click to one of eight behaviours, chosen by the action code passed with the target.
 * Codes 0 to 6 each cast the target to one activity or holder and make a single call or toggle.
 * Any other code runs the schedule-post submit flow on a SchedulePostActivity. That flow clears
 * and revalidates the caption, link and text fields, then checks schedule times, selected
 * accounts, unsupported accounts and push capability in that order, stopping at the first toast or
 * dialog. When everything is valid, it sets the activity's scheduling flag, works out which
 * accounts need re-authentication, and then either runs the re-authenticate-and-schedule task or
 * submits the schedule directly.
 */
package com.dorderio.app.activity.main;

import android.app.Dialog;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentContainerView;

import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.PermissionsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.core.view.Switch;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.facebook.AccessToken;

import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;


import app.display.ResourceHelper;

import app.model.SocialAccount;

import com.dorderio.app.utilities.ViewUtils;

/**
 * The target must be an instance of the class that the action code expects, or the cast in onClick
 * throws ClassCastException.
 */
public final class ActivityClickListener2 implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ActivityClickListener2(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                EditProfileActivity activity = (EditProfileActivity) this.target;
                // The camera opens only when the permission helper returns true for the CAMERA
                // permission; 5001 is the request code passed with it.
                if (PermissionsKt.requestPermissionsForActivity(activity, 5001, "android.permission.CAMERA")) {
                    activity.openCamera();
                }
                return;
            }
            case 1: {
                LoginActivity activity = (LoginActivity) this.target;
                activity.login();
                return;
            }
            case 2: {
                OrderPrintDeliveryActivity activity = (OrderPrintDeliveryActivity) this.target;
                activity.submit();
                return;
            }
            case 3: {
                OrderPrintPaymentActivity activity = (OrderPrintPaymentActivity) this.target;
                activity.submitPayment();
                return;
            }
            case 4: {
                ProjectSettingsActivity activity = (ProjectSettingsActivity) this.target;
                ((Switch) activity.findCachedView(R.id.sPublic)).setChecked(!((Switch) activity.findCachedView(R.id.sPublic)).isChecked());
                return;
            }
            case 5: {
                ProjectViewHolder holder = (ProjectViewHolder) this.target;
                holder.withCurrentProject(false, false, holder.new ProjectViewHolderOptionsAction());
                return;
            }
            case 6: {
                Registration registration = (Registration) this.target;
                // Toggles the terms checkbox in the same way that the public switch is toggled
                // above.
                registration.getTermsCheckBox().setChecked(!registration.getTermsCheckBox().isChecked());
                return;
            }
            default: {
                SchedulePostActivity activity = (SchedulePostActivity) this.target;
                TextInputEditText etCaption = (TextInputEditText) activity.findCachedView(R.id.etCaption);
                TextInputEditText etLink = (TextInputEditText) activity.findCachedView(R.id.etLink);
                TextInputEditText etText = (TextInputEditText) activity.findCachedView(R.id.etText);
                TextView[] views = new TextView[]{etCaption, etLink, etText};
                // Errors from an earlier attempt are cleared first, so only problems found in this
                // pass stay visible.
                for (TextView field : views) {
                    ViewUtils.clearError(field);
                }

                // A caption is only used when posting to LinkedIn
                boolean hasLinkedIn = false;
                for (SocialAccount account : activity.selectedAccounts) {
                    if (account.getApp() == App.LINKEDIN) {
                        hasLinkedIn = true;
                        break;
                    }
                }
                // Without a LinkedIn account the caption is forced to empty, so the empty-caption
                // check below cannot fire and an empty caption is submitted.
                String caption = hasLinkedIn ? HelpersKt.getTrimmedText(etCaption) : "";
                String link = HelpersKt.getTrimmedText(etLink);
                String text = HelpersKt.getTrimmedText(etText);

                // Every field check runs and marks its own field, so several errors can show at
                // once. The checks that follow report at most one problem, through a toast or a
                // dialog.
                boolean invalid = false;
                if (caption.length() == 0 && hasLinkedIn) {
                    ViewUtils.showError(etCaption, R.string.must_not_be_empty);
                    invalid = true;
                }
                // An empty link is allowed. A non-empty one must match the whole WEB_URL pattern,
                // so text containing spaces, such as "not a url", is rejected.
                if (link.length() > 0 && !Patterns.WEB_URL.matcher(link).matches()) {
                    ViewUtils.showError(etLink, R.string.please_enter_a_valid_url);
                    invalid = true;
                }
                if (text.length() == 0) {
                    ViewUtils.showError(etText, R.string.must_not_be_empty);
                    invalid = true;
                }

                // Order matters here: a missing schedule time hides any account problem, and an
                // empty account list skips the per-account checks.
                if (activity.scheduleTimes.isEmpty()) {
                    FragmentContainerView container = (FragmentContainerView) activity.findCachedView(R.id.container);
                    ToasterKt.toast(container.getContext(), R.string.add_day_and_hour);
                    invalid = true;
                } else if (activity.selectedAccounts.isEmpty()) {
                    ToasterKt.toast(activity.getToastTarget(), R.string.add_your_social_network_profile_or_page_to_schedule_posts_there);
                    invalid = true;
                } else {
                    boolean unsupported = false;
                    for (SocialAccount account : activity.selectedAccounts) {
                        if (SchedulePostActivity.isUnsupported(account)) {
                            unsupported = true;
                            break;
                        }
                    }
                    if (unsupported) {
                        AppCompatDialogsKt.showAlertWithButtonDescriptions(AppCompatDialogsKt.createAlertCompat(activity,
                                R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc, R.string.sorry,
                                new UnsupportedLinkedInAlert(activity)));
                        invalid = true;
                    } else {
                        // Accounts that can't be posted to directly need push notifications on this device
                        boolean needsPush = false;
                        for (SocialAccount account : activity.selectedAccounts) {
                            // An account needs push only if its app can neither post directly nor
                            // post without a device; with no push token, such an account blocks
                            // scheduling.
                            if (!account.getApp().canPostDirectly() && !account.getApp().canPostWithoutDevice()
                                    && UsageKt.getPushToken() == null) {
                                needsPush = true;
                                break;
                            }
                        }
                        if (needsPush) {
                            AppCompatDialogsKt.showAlertWithButtonDescriptions(AppCompatDialogsKt.createAlertCompat(activity,
                                    R.string.your_device_is_currently_unable_to_receive_push_notifications_etc,
                                    null, b -> { b.positiveButton(android.R.string.ok, d -> kotlin.Unit.INSTANCE); return kotlin.Unit.INSTANCE; }));
                            invalid = true;
                        } else if (activity.isTextInvalid(text, text.length() > 0)) {
                            invalid = true;
                        }
                    }
                }

                // Scheduling goes ahead only when every check passed, no earlier attempt still
                // holds the scheduling flag, and the device is online. Otherwise the click does
                // nothing more.
                if (!invalid && !activity.scheduling && !UsageKt.isOffline(activity)) {
                    // The flag is set before any work starts, so repeated taps are ignored until
                    // something clears it again.
                    activity.scheduling = true;
                    // The re-authentication set is built only while the field is null. Unless the
                    // field is reset to null, a later click reuses the earlier result even if the
                    // selection or the times have changed.
                    if (activity.accountsToReauthenticate == null) {
                        List<SocialAccount> connectedAccounts = activity.getConnectedAccounts();
                        // A LinkedHashSet keeps the accounts in selection order and drops
                        // duplicates.
                        LinkedHashSet<SocialAccount> reauthenticate = new LinkedHashSet<>();
                        activity.accountsToReauthenticate = reauthenticate;
                        for (SocialAccount account : activity.selectedAccounts) {
                            long expiresAt = account.getExpiresAt();
                            // Whether any post is scheduled at least 10 minutes before the expiry
                            boolean beforeExpiry = false;
                            for (Calendar time : activity.scheduleTimes) {
                                // Example: a post at 1,000,000 ms with an expiry of 1,500,000 ms
                                // gives 1,600,000, which is not below the expiry. Unless another
                                // time qualifies, the account is then marked for
                                // re-authentication.
                                if (time.getTime().getTime() + 600000 < expiresAt) {
                                    beforeExpiry = true;
                                    break;
                                }
                            }
                            boolean needsReauthentication;
                            if (beforeExpiry) {
                                // When at least one time falls before expiry, a Facebook account
                                // is spared only if the current SDK token is unexpired and equals
                                // the token of a connected Facebook account. Twitter accounts are
                                // always marked, and accounts of every other app are not.
                                switch (account.getApp()) {
                                    case FACEBOOK: {
                                        needsReauthentication = true;
                                        AccessToken token = FacebookKt.getAccessToken();
                                        if (token != null && !token.isExpired()) {
                                            boolean matched = false;
                                            for (SocialAccount connected : connectedAccounts) {
                                                if (connected.getApp() == account.getApp()
                                                        && Objects.equals(connected.getAccessToken(), FacebookKt.getAccessToken().getToken())) {
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                            if (matched) {
                                                needsReauthentication = false;
                                            }
                                        }
                                        break;
                                    }
                                    case TWITTER:
                                        needsReauthentication = true;
                                        break;
                                    default:
                                        needsReauthentication = false;
                                        break;
                                }
                            } else {
                                needsReauthentication = true;
                            }
                            if (needsReauthentication) {
                                reauthenticate.add(account);
                            }
                        }
                    }

                    // A non-empty pending set sends the work through the async task; an empty one
                    // leads to a direct submit or to releasing the flag.
                    Collection<SocialAccount> pending = activity.accountsToReauthenticate;
                    if (!pending.isEmpty()) {
                        LinkedHashSet<SocialAccount> twitterAccounts = new LinkedHashSet<>();
                        for (SocialAccount account : activity.accountsToReauthenticate) {
                            if (account.getApp() == App.TWITTER && account.getUserId() != null) {
                                Long.valueOf(account.getUserId());
                            }
                        }
                        if (!twitterAccounts.isEmpty()) {
                            activity.showProgress(ResourceHelper.getString(R.string.signing_in), App.TWITTER.getTitle(), false);
                            Dialog dialog = activity.progressDialog;
                            ProgressBar progressBar;
                            // The bar is looked up by the platform id android.R.id.progress and
                            // used only if it is a ProgressBar, so a dialog without one is left
                            // alone.
                            if (dialog != null) {
                                View progress = dialog.findViewById(android.R.id.progress);
                                progressBar = progress instanceof ProgressBar ? (ProgressBar) progress : null;
                            } else {
                                progressBar = null;
                            }
                            if (progressBar != null) {
                                progressBar.setMax(twitterAccounts.size());
                            }
                        }
                        // Passes the Twitter set, the activity and the validated caption, link and
                        // text to the task, which runs through the activity's async helper.
                        HelpersKt.runAsync(activity, new ReauthenticateAndScheduleAsync(twitterAccounts, activity, caption, link, text));
                    } else if (UsageKt.isOffline(activity)) {
                        activity.scheduling = false;
                    } else {
                        // No account needs re-authentication, so the post is scheduled with the
                        // validated values.
                        activity.submitSchedule(caption, link, text);
                    }
                }
                return;
            }
        }
    }
}
