/*
 * A list preference whose four constructors mirror the library's, each checking the context for
 * null only after the super call has used it. After the library binds the row, the item view goes
 * to AppLogger.styleListItem with true, while every other preference class in this package shown
 * here passes false at the same point.
 */
package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import app.core.AppLogger;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("unused")
public class ListPreference extends androidx.preference.ListPreference {
  public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public ListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public ListPreference(Context context) {
    super(context);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    Intrinsics.checkNotNullParameter(holder, "holder");

    super.onBindViewHolder(holder);

    AppLogger.INSTANCE.styleListItem(holder.itemView, true);
  }
}
