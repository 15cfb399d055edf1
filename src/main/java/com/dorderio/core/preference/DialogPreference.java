package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import app.core.AppUtils;

import c3.Intrinsics;

@SuppressWarnings("unused")
public class DialogPreference extends androidx.preference.DialogPreference {
  public DialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    Intrinsics.e(context, "context");
  }

  public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Intrinsics.e(context, "context");
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    Intrinsics.e(holder, "holder");

    // Styling runs after super has bound the row, so it applies to the bound views.
    super.onBindViewHolder(holder);

    AppUtils.INSTANCE.styleListItem(holder.itemView, false);
  }
}
