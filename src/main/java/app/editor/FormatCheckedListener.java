/*
 * Reacts when a button in the toggle group becomes checked. It maps the button's child index to
 * the same index in the cached Region list and passes that region's label to the format selection.
 * Uncheck events are ignored.
 */
package app.editor;

import android.view.View;

import com.dorderio.app.fragments.editor.FormatSelection;
import com.dorderio.app.model.Cache;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.List;

import kotlin.collections.CollectionsKt;
import app.model.Region;

/* Stores the label of the checked option */
public final class FormatCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final FormatSelection formatSelection;

    public FormatCheckedListener(FormatSelection formatSelection) {
        this.formatSelection = formatSelection;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int nButtonId, boolean isChecked) {
        FormatSelection formatSelection = this.formatSelection;
        if (isChecked) {
            List<Region> teams = Cache.teams;
            View button = materialButtonToggleGroup.findViewById(nButtonId);
            // getOrNull gives null for an index past the list end or for -1, which sets the custom
            // unit to null. For example, checking the third button with only two cached regions
            // clears the unit.
            Region region = CollectionsKt.getOrNull(teams, materialButtonToggleGroup.indexOfChild(button));
            formatSelection.setCustomUnit(region != null ? region.label : null);
        }
    }
}
