/*
 * Handles clicks for one button of the share dialog, opening a social page, a follow page, an app
 * invite or an upgrade prompt, chosen by the kind fixed at construction. Most branches store a
 * preference key in the dialog's pendingShare; the invite and upgrade branches read the dialog's
 * reason, which must be set before the click or it throws.
 */
package app.callbacks2;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.AppLogger;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Click handler for the share dialog buttons; {@code kind} selects which button it serves.
 */
public final class LikeFollowInviteClickListener implements View.OnClickListener {
  public final int kind;

  public final ShareYourLoveDialog host;

  public LikeFollowInviteClickListener(ShareYourLoveDialog shareYourLoveDialog, int kind) {
    this.kind = kind;
    this.host = shareYourLoveDialog;
  }

  @Override
  public final void onClick(android.view.View view) {
    // 0, 1 and 2 select the first three branches; any other value falls through to the upgrade
    // prompt.
    switch (this.kind) {
      case 0:

      {
        ShareYourLoveDialog host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        // Opens the page through the App.FACEBOOK app's own URI scheme when it is installed,
        // otherwise as a web URL.
        if (App.FACEBOOK.isInstalledFor(host))
          host.startActivity(new Intent("android.intent.action.VIEW",
                  AppLogger.parseUri("fb://facewebmodal/f?href=https://www.facebook.com/acmegraphics")));
        else
          host.startActivity(new Intent("android.intent.action.VIEW",
                  AppLogger.parseUri("https://www.facebook.com/acmegraphics")));
        host.pendingShare = "prefsKeyFacebookLiked";
        break;
      }

      case 1:

      {
        ShareYourLoveDialog host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        host.startActivity(new Intent("android.intent.action.VIEW",
                AppLogger.parseUri("https://www.twitter.com/intent/follow?screen_name=acmegraphics")));
        host.pendingShare = "prefsKeyTwitterFollowing";
        break;

      }

      case 2:

      {
        ShareYourLoveDialog host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        FragmentActivity act = host.getActivity();
        // With no attached activity the invite is skipped, but pendingShare is still set below.
        if (act != null) {
          String reason = host.reason;
          if (reason == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reason");
            throw null;
          }
          // Download and share reasons invite to the PDF editor, anything else to this app
          App funnel = (kotlin.text.StringsKt.contains(reason, "download", true) || kotlin.text.StringsKt.contains(reason, "share", true)) ?
                  App.PDF_EDITOR : App.THIS;
          UtilsKt.shareAppInvite(act, funnel);
        }
        host.pendingShare = "prefsKeyMiscInvited";
        break;
      }

      default:
      {
        ShareYourLoveDialog host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        FragmentActivity act = host.getActivity();
        String reason = host.reason;
        if (reason == null){
          Intrinsics.throwUninitializedPropertyAccessException("reason");
          throw null;
        }

        // act may be null here and is passed on unchecked; pendingShare is left untouched in this
        // branch.
        UtilsKt.showUpgradePrompt(act, reason, false, false);
        break;
      }
    }
  }
}
