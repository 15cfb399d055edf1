/*
 * Defines the contract a screen fragment implements so it can hand an Intent to an activity, and
 * holds a shared download helper. The helper clears the stored intent, checks offline state
 * through a call that also shows a toast, and only when online both launches the activity with the
 * intent and starts the same intent as a service.
 */
package com.dorderio.app.fragments;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;

import kotlin.Unit;

public interface ActivityIntentHandler {

  final class IntentLauncherDefaults {
    public static void download(ActivityIntentHandler activityIntentHandler, Intent intent) {
      // Runs before the offline check, so the stored intent is cleared even when the download is
      // skipped.
      activityIntentHandler.setIntent(null);
      FragmentActivity activity = activityIntentHandler.getFragment().getActivity();

      if (!UsageKt.isOfflineWithToast(activity)) {
        // getActivity() returns null once the fragment is detached, so this throws instead of
        // passing null on.
        Intrinsics.checkNotNull(activity);
        activityIntentHandler.launchActivity(activity, intent, Download$onDownload$1.INSTANCE);

        // The same intent goes both to launchActivity and to the service start, right after the
        // launch call.
        HelpersKt.startServiceCompat(activity, intent);
      }
    }
  }

  ScreenFragment getFragment();

  Project getProject();

  void setIntent(Intent intent);

  void launchActivity(Activity activity, Intent intent, Function1<? super Activity, Unit> onSuccess);

  void onEventMainThread(Event event);
}
