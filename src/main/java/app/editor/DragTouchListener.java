/*
 * Handles touches on a layer row. On a press it performs a click, selects the row's element,
 * clears focus from the row's text field and starts an ItemTouchHelper drag, so pressing a row
 * both selects it and begins reordering it.
 */
package app.editor;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.dorderio.app.fragments.editor.Layers;
import com.dorderio.app.model.EditorElement;

/**
 * Selects a layer and starts dragging it as soon as it is touched.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final Layers.ViewHolder holder;
    public final Layers layers;

    public DragTouchListener(Layers.ViewHolder viewHolder, Layers layers) {
        this.holder = viewHolder;
        this.layers = layers;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Layers.ViewHolder holder = this.holder;
        Layers layers = this.layers;
        // 0 is MotionEvent.ACTION_DOWN. Moves and releases do nothing here, but they are still
        // consumed because the method always returns true.
        if (motionEvent.getAction() == 0) {
            Number validPosition = holder.getValidPosition();
            // Without a valid position the touch is consumed and nothing is selected or dragged.
            if (validPosition != null) {
                view.performClick();
                EditorElement editorElement = layers.items.get(validPosition.intValue());
                layers.selectAndNotify(editorElement);
                if (holder.isTextFocused())
                    holder.textField.clearFocus();
                // The helper may be null, in which case the row is selected but not dragged.
                ItemTouchHelper itemTouchHelper = layers.itemTouchHelper;
                if (itemTouchHelper != null) {
                    itemTouchHelper.startDrag(holder);
                }
            }
        }
        return true;
    }
}
