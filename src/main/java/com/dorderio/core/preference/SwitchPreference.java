/*
 * A switch preference that styles its bound row through AppLogger.styleListItem with false and
 * then walks the row's view tree to attach one shared SwitchCheckListener to the switch widgets
 * found there. Its four constructors only add a non-null check on the context after the super
 * call.
 */
package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.preference.PreferenceViewHolder;

import app.core.AppLogger;

import app.ui2.SwitchCheckListener;

import kotlin.jvm.internal.Intrinsics;

public class SwitchPreference extends androidx.preference.SwitchPreference {
    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        Intrinsics.checkNotNullParameter(context, "context");
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Intrinsics.checkNotNullParameter(context, "context");
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        Intrinsics.checkNotNullParameter(context, "context");
    }

    public SwitchPreference(Context context) {
        super(context);

        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        super.onBindViewHolder(holder);

        AppLogger.INSTANCE.styleListItem(holder.itemView, false);

        // The row view is cast to ViewGroup, so a row whose root is not a group throws
        // ClassCastException here.
        setSwitchListeners((ViewGroup) holder.itemView);
    }

    public final void setSwitchListeners(ViewGroup view) {
        if (view == null)
            return;

        // One listener instance is shared by every switch this walk reaches, including those in
        // nested groups.
        SwitchCheckListener listener = new SwitchCheckListener(this, 4);

        int count = view.getChildCount();

        // The walk is depth-first; each break ends only the scan of the group holding the switch,
        // so after a nested call returns its parent keeps scanning later siblings and can attach
        // the listener to another switch.
        for (int index = 0; index < count; index++) {
            View child = view.getChildAt(index);

            if (child instanceof Switch) {
                Switch sw = (Switch) child;
                // Made clickable so the switch itself takes the touch and fires the listener.
                sw.setClickable(true);
                sw.setOnCheckedChangeListener(listener);

                break;
            } else if (child instanceof androidx.appcompat.widget.SwitchCompat) {
                androidx.appcompat.widget.SwitchCompat sc = (androidx.appcompat.widget.SwitchCompat) child;
                sc.setClickable(true);
                sc.setOnCheckedChangeListener(listener);

                break;
            } else if (child instanceof ViewGroup) {
                setSwitchListeners((ViewGroup) child);
            }
        }
    }
}
