/*
 * Gives a bottom sheet dialog its rounded background when it first shows, then passes the show
 * event on to another listener. It reads the dialog twice through the callback's weak reference.
 * If the dialog is already gone, the view is null and the state is 0, and updateBackground leaves
 * everything alone.
 */
package com.dorderio.core.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import com.dorderio.invitations.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class CornerOnShowListener implements DialogInterface.OnShowListener {
    public final DialogScreenFragment.ShapeCornerCallback cornersCallback;

    public final DialogInterface.OnShowListener wrappedListener;

    public CornerOnShowListener(DialogScreenFragment.ShapeCornerCallback cornersCallback, DialogInterface.OnShowListener wrappedListener) {
        this.cornersCallback = cornersCallback;
        this.wrappedListener = wrappedListener;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = cornersCallback.dialogRef.get();
        View bottomSheetInternal = null;
        if (dialog != null)
            bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);

        BottomSheetDialog currentDialog = cornersCallback.dialogRef.get();
        BottomSheetBehavior<FrameLayout> behavior;
        int state;
        // The fallback state 0 never equals STATE_EXPANDED, so no background is applied.
        if (currentDialog != null && (behavior = currentDialog.getBehavior()) != null)
            state = behavior.getState();
        else
            state = 0;

        cornersCallback.updateBackground(bottomSheetInternal, state);
        // The wrapped listener may be null and runs only after the background update.
        if (wrappedListener != null)
            wrappedListener.onShow(dialogInterface);
    }
}
