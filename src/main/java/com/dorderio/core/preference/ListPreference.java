package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import app.core.AppUtils;

import c3.Intrinsics;

@SuppressWarnings("unused")
public class ListPreference extends androidx.preference.ListPreference {
  public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    Intrinsics.e(context, "context");
  }

  public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Intrinsics.e(context, "context");
  }

  public ListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    Intrinsics.e(context, "context");
  }

  public ListPreference(Context context) {
    super(context);

    Intrinsics.e(context, "context");
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    Intrinsics.e(holder, "holder");

    super.onBindViewHolder(holder);

    // This is the only preference subclass here that passes true to styleListItem; the others pass
    // false.
    AppUtils.INSTANCE.styleListItem(holder.itemView, true);
  }
}
