/*
 * A multi-select list preference that, once the library binds its row, hands the row view to
 * AppLogger.styleListItem with false. The two constructors add only a non-null check on the
 * context, made after the super call has received it.
 */
package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import app.core.AppLogger;

import kotlin.jvm.internal.Intrinsics;

public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {
  public MultiSelectListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    Intrinsics.checkNotNullParameter(holder, "holder");

    super.onBindViewHolder(holder);

    AppLogger.INSTANCE.styleListItem(holder.itemView, false);
  }
}
