package com.dorderio.app.fragments;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import b3.l_2;

import c3.h_2;

import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;

import s2.k_2;

public interface ActivityIntentHandler {

  /**
   * Default body for download handling: the stored intent is cleared first, and nothing is
   * launched or started while offline beyond the offline toast.
   */
  final class IntentLauncherDefaults {
    public static void download(ActivityIntentHandler activityIntentHandler, Intent intent) {
      // Cleared before the offline check, so an intent dropped while offline is not kept for a
      // later retry.
      activityIntentHandler.setIntent(null);
      FragmentActivity activity = activityIntentHandler.getFragment().getActivity();

      if (!UsageKt.isOfflineWithToast(activity)) {
        h_2.c(activity);
        activityIntentHandler.launchActivity(activity, intent, Download$onDownload$1.INSTANCE);

        HelpersKt.startServiceCompat(activity, intent);
      }
    }
  }

  ScreenFragment getFragment();

  Project getProject();

  void setIntent(Intent intent);

  void launchActivity(Activity activity, Intent intent, l_2<? super Activity, k_2> onSuccess);

  void onEventMainThread(Event event);
}
