/*
 * Handles two clicks in the simple editor, chosen by the action index. Action 0 toggles a
 * select-all over the elements that allow multi-selection, narrowed to the current layer type. Any
 * other value closes the selection. After changing the selection, the code sets the select-all
 * button's label and posts a cmdSelectElements event with the new selection and the id map.
 */
package app.editor;

import android.view.View;
import android.widget.TextView;

import com.dorderio.app.fragments.editor.SimpleEditor;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.LayerType;
import com.dorderio.core.view.Button;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.ArraysKt;

/* Select-all and closing clicks in the simple editor */
public final class SelectAllClickListener implements View.OnClickListener {
    /**
     * 0 runs the select-all toggle; any other value closes the selection.
     */
    public final int action;
    public final SimpleEditor editor;

    public SelectAllClickListener(SimpleEditor simpleEditor, int index) {
        action = index;
        editor = simpleEditor;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // layerTypeIndex is used as an ordinal into LayerType.values(), so it must be a
                // valid index.
                LayerType type = LayerType.values()[editor.layerTypeIndex];
                Iterable<EditorElement> elements = editor.elements;
                if (elements != null) {
                    List<EditorElement> selectable = new ArrayList<>();
                    for (EditorElement element : elements) {
                        if (element.allowMultiSelect()) {
                            selectable.add(element);
                        }
                    }
                    // For ALL, ofType is the very same list object as selectable.
                    List<EditorElement> ofType;
                    if (type == LayerType.ALL) {
                        ofType = selectable;
                    } else {
                        ofType = new ArrayList<>();
                        for (EditorElement element : selectable) {
                            if (ArraysKt.contains(type.getElementTypes(), element.getType())) {
                                ofType.add(element);
                            }
                        }
                    }
                    // Set on every path through the toggle, whichever branch is taken below.
                    editor.selectionChanged = true;
                    LayerType all = LayerType.ALL;
                    // Either select the elements of the current layer type, clear the selection or select everything
                    if (type != all && !Objects.equals(ofType, editor.selectedElements)
                            && !(editor.selectedElements.isEmpty() && Objects.equals(selectable, ofType))
                            || Objects.equals(selectable, editor.selectedElements)) {
                        TextView button = (Button) editor.findCachedView(R.id.bSelectAll);
                        if (button != null) {
                            button.setText(R.string.select_all);
                        }
                        // Example: type TEXT, selectable [a, b, c], ofType [a] and an empty
                        // selection reach this test and select [a]. If the selection already
                        // equals all of selectable, it is cleared instead.
                        if (type != all && !Objects.equals(selectable, editor.selectedElements)
                                && (editor.selectedElements.isEmpty() ? !Objects.equals(selectable, ofType)
                                : !ofType.containsAll(editor.selectedElements))) {
                            selectable = ofType;
                        } else {
                            selectable = new ArrayList<>();
                        }
                    } else {
                        // Example: with [a] selected as above, the next click lands here. It
                        // selects [a, b, c] and switches the layer type to ALL, because ofType
                        // does not cover every selectable element.
                        TextView button = (Button) editor.findCachedView(R.id.bSelectAll);
                        if (button != null) {
                            button.setText(R.string.action_deselect);
                        }
                        if (type != all && !Objects.equals(selectable, ofType)) {
                            editor.setLayerType(all.ordinal());
                        }
                    }
                    // selectable now holds the new selection: empty, ofType, or every
                    // multi-selectable element.
                    editor.setSelectedElements(selectable);
                    // Read back from the editor rather than reusing selectable, so the event
                    // carries whatever setSelectedElements stored.
                    List<EditorElement> selected = editor.selectedElements;
                    Map<String, EditorElement> elementsById = editor.elementsById;
                    int hashCode = editor.hashCode();
                    new Event("cmdSelectElements", "", hashCode, null, selected, elementsById, null, null, null, Boolean.TRUE,
                            null).post(0L);
                }
                return;
            }
            default:
                // Any action other than 0 closes the selection.
                SimpleEditor.closeSelection(editor, null, false, 3);
                return;
        }
    }
}
