/*
 * A plain preference with four constructors mirroring the library's, each checking the context for
 * null only after passing it to the super constructor, so a null context reaches the library
 * first. After the library binds the row, the item view is passed to AppLogger.styleListItem with
 * false.
 */
package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import app.core.AppLogger;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("unused")
public class Preference extends androidx.preference.Preference {
  public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public Preference(Context context, AttributeSet attrs) {
    super(context, attrs);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public Preference(Context context) {
    super(context);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    Intrinsics.checkNotNullParameter(holder, "holder");

    super.onBindViewHolder(holder);

    AppLogger.INSTANCE.styleListItem(holder.itemView, false);
  }
}
