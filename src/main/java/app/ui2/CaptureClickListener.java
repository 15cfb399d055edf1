/*
 * Routes a view click to one of two behaviours chosen by type, casting the three constructor
 * arguments to what that behaviour needs. Type 0 treats them as an upload event, a ConvertFiles
 * fragment and a one-argument callback. Every other type treats them as a BubbleGame, its
 * FrameLayout and the tapped bubble view.
 */
package app.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.invitations.R;
import app.model.FileUploadEvent;

import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.fragments.tour.BubbleGame;

import java.util.Random;

public final class CaptureClickListener implements View.OnClickListener {
    /**
     * 0 selects the upload branch and any other value selects the bubble branch, so the argument
     * order must match the chosen type.
     */
    public final int type;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    public CaptureClickListener(Object firstArg, Object secondArg, Object thirdArg, int type) {
        this.type = type;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0 -> {
                FileUploadEvent event = (FileUploadEvent) firstArg;
                ConvertFiles convertFiles = (ConvertFiles) secondArg;

                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) thirdArg;
                int defaultIndex = ConvertFiles.DEFAULT_INDEX;
                // The event may be null; cancelling is then skipped, but the callback still runs
                // while the fragment has an activity.
                if (event != null) {
                    convertFiles.cancelNotifications(event);
                }
                FragmentActivity activity = convertFiles.getActivity();
                if (activity != null) {
                    callback.invoke(activity);
                }
            }
            default -> {
                BubbleGame bubbleGame = (BubbleGame) firstArg;
                FrameLayout frameLayout = (FrameLayout) secondArg;
                View view2 = (View) thirdArg;
                Random random = BubbleGame.random;

                // The lock on the circles collection is held across lookup, removal and restart,
                // so other code locking the same object never sees the index and the selection
                // half-updated.
                synchronized (bubbleGame.getCircles()) {
                    int i = frameLayout.indexOfChild(view2);
                    if (i == bubbleGame.selectedIndex) {
                        bubbleGame.onBubbleHit();
                    } else {
                        bubbleGame.removeBubble(i);
                        int selectedIndex = bubbleGame.selectedIndex;
                        // Removing a child before the selected one shifts it left. With
                        // selectedIndex 3 and a tap on index 1, selectedIndex becomes 2, so it
                        // still names the same bubble.
                        if (i < selectedIndex) {
                            selectedIndex--;
                            bubbleGame.selectedIndex = selectedIndex;
                        }

                        SeekBar seekBar = (com.dorderio.core.view.SeekBar) bubbleGame.findCachedViewById(R.id.sbBubbles);
                        // Each wrong tap lowers the bubble seek bar by one.
                        seekBar.setProgress(seekBar.getProgress() - 1);
                    }

                    bubbleGame.startGame();
                }
            }
        }
    }
}
