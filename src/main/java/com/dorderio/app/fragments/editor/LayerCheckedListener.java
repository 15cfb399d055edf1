/*
 * Handles a layer row's check box by editing layers.selection and the multiSelect flag, restyling
 * or refreshing the affected rows, then posting a cmdSelectElements event. The event carries the
 * selection, the element map, the multi-select flag and the Layers instance's hash code. A copy of
 * the selected elements taken before any change decides which rows are refreshed at the end.
 * Changes are dropped while the holder's ignoreCheckChange is set, and also when the row has no
 * valid position.
 */
package com.dorderio.app.fragments.editor;

import android.widget.CompoundButton;

import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.Event;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;


import com.dorderio.core.util.ViewBackgrounds;

public final class LayerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Layers.ViewHolder holder;
    public final Layers layers;

    public LayerCheckedListener(Layers.ViewHolder viewHolder, Layers layers) {
        this.holder = viewHolder;
        this.layers = layers;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Layers.ViewHolder holder = this.holder;
        Layers layers = this.layers;
        if (!holder.ignoreCheckChange) {
            Integer validPosition = holder.getValidPosition();
            EditorElement editorElement = validPosition != null ? layers.items.get(validPosition.intValue()) : null;
            // Copied before any edit so the old selection survives the changes below.
            List<EditorElement> previousSelection = CollectionsKt.toMutableList(layers.getSelectedElements());
            // Checking an element that disallows multi-select is ignored here, while unchecking is
            // handled for any element.
            if (validPosition != null && editorElement != null && (!isChecked || editorElement.allowMultiSelect())) {
                // A selected element that disallows multi-select forces a single selection
                boolean singleSelectOnly = false;
                if (isChecked) {
                    for (EditorElement selected : previousSelection) {
                        if (!selected.allowMultiSelect()) {
                            singleSelectOnly = true;
                            break;
                        }
                    }
                }
                boolean alreadySelected = false;
                // Matched by id against layers.selection, not against the copy of
                // getSelectedElements.
                if (!isChecked) {
                    for (EditorElement selected : layers.selection) {
                        if (Objects.equals(selected.getId(), editorElement.getId())) {
                            alreadySelected = true;
                            break;
                        }
                    }
                }
                // Branch order matters. With selection [A, B], checking C gives [A, B, C].
                // Unchecking the only selected element clears everything before removal by id is
                // tried. Checking an element already in the old selection returns with no event.
                if (singleSelectOnly) {
                    layers.multiSelect = false;
                    layers.selection.clear();
                    layers.selection.add(editorElement);
                    ViewBackgrounds.applyBackground(holder.box, R.drawable.selected_layer_background);
                } else if (isChecked && !previousSelection.contains(editorElement)) {
                    // multiSelect turns on only when something was already selected, e.g. checking
                    // B while A is selected.
                    if (!previousSelection.isEmpty()) {
                        layers.multiSelect = true;
                    }
                    // Removing by id first keeps a single entry per id.
                    layers.selection.removeIf(e -> Objects.equals(e.getId(), editorElement.getId()));
                    layers.selection.add(editorElement);
                    ViewBackgrounds.applyBackground(holder.box, R.drawable.selected_layer_background);
                } else if (!isChecked && previousSelection.size() == 1) {
                    layers.selectElement(null);
                    // Cleared so that the refresh loop below skips these rows.
                    previousSelection.clear();
                } else if (alreadySelected) {
                    layers.selection.removeIf(e -> Objects.equals(e.getId(), editorElement.getId()));
                } else if (isChecked || !previousSelection.contains(editorElement)) {
                    return;
                } else {
                    // Unchecking a child of a selected group selects its siblings instead
                    EditorElement parent = layers.elementsById.get(editorElement.getParentId());
                    if (parent != null) {
                        layers.selection.removeIf(e -> Objects.equals(e.getId(), parent.getId()));
                        List<EditorElement> selection = layers.selection;
                        List<EditorElement> subElements = parent.getSubElements();
                        Collection siblings;
                        if (subElements != null) {
                            ArrayList<EditorElement> remaining = new ArrayList<>();
                            siblings = remaining;
                            for (EditorElement subElement : subElements) {
                                if (!Objects.equals(subElement.getId(), editorElement.getId())) {
                                    remaining.add(subElement);
                                }
                            }
                        } else {
                            siblings = EmptyList.INSTANCE;
                        }
                        selection.addAll(siblings);
                        // Siblings not in the old selection get their rows refreshed here; rows of
                        // the old selection are refreshed by the loop below.
                        for (EditorElement added : CollectionsKt.minus(layers.getSelectedElements(), (Iterable<EditorElement>) previousSelection)) {
                            layers.refreshItem(added);
                        }
                    } else {
                        // When no parent is found, unchecking falls back to clearing the whole
                        // selection.
                        layers.selectElement(null);
                        previousSelection.clear();
                    }
                }
                for (EditorElement element : previousSelection) {
                    layers.refreshItem(element);
                }
                List<EditorElement> selection = layers.selection;
                Map<String, EditorElement> map = layers.elementsById;
                boolean multiSelect = layers.multiSelect;
                int hashCode = layers.hashCode();
                // Every path that gets past the early return posts this event with a delay of 0.
                new Event("cmdSelectElements", "", hashCode, null, selection, map, null, null, null, Boolean.valueOf(multiSelect), null).post(0L);
            }
        }
    }
}
