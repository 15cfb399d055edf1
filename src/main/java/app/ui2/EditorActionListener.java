/*
 * Shared click listeners for editor and carousel actions, each picking one action by the code
 * given at construction. Most actions post an event for other code to handle; one turns the click
 * into a long click on the same view.
 */
package app.ui2;

import android.view.View;

import com.dorderio.app.DrawerItem;
import com.dorderio.app.fragments.create.OnlinePhotoPicker;
import com.dorderio.app.fragments.editor.OnlineElementPicker;
import com.dorderio.app.fragments.editor.PageOrder;
import com.dorderio.app.fragments.editor.SimpleEditor;
import com.dorderio.app.model.Event;

import de.greenrobot.event.EventBus;

public final class EditorActionListener implements View.OnClickListener {
    /**
     * Each constant is a single shared instance, so the same listener object can be set on many
     * views.
     */
    public static final EditorActionListener imagesClick = new EditorActionListener(0);
    public static final EditorActionListener photoSearchClick = new EditorActionListener(1);
    public static final EditorActionListener elementSearchClick = new EditorActionListener(2);
    public static final EditorActionListener pageOrderLongClick = new EditorActionListener(3);
    public static final EditorActionListener hideLayersClick = new EditorActionListener(4);
    public static final EditorActionListener redoClick = new EditorActionListener(5);
    public final int action;

    public EditorActionListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Posts DrawerItem.IMAGES on the default EventBus.
            case 0 -> {
                int carouselPage = UpgradeCarouselFragment.carouselPage;
                EventBus.getDefault().post(DrawerItem.IMAGES);
            }
            // Photo search and element search post the same command.
            case 1 -> {
                int viewType = 0;
                new Event("cmdShowSearchOptions").post(0L);
            }
            case 2 -> {
                int viewType = 0;
                new Event("cmdShowSearchOptions").post(0L);
            }
            case 3 -> {
                int initialIndex = PageOrder.initialIndex;
                // Forwards a short click as a long click, so the view's long-click handling runs
                // for both.
                view.performLongClick();
            }
            case 4 -> {
                int defaultIndex = SimpleEditor.DEFAULT_INDEX;
                new Event("cmdHideLayers").post(0L);
            }
            // Any code other than 0 to 4 posts cmdRedo, not only code 5.
            default -> {
                int defaultIndex = SimpleEditor.DEFAULT_INDEX;
                new Event("cmdRedo").post(0L);
            }
        }
    }
}
