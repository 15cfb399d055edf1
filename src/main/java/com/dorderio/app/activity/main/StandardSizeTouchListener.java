/*
 * Opens a picker of common paper sizes when the touch on the view is released, listing each size
 * as its name with width × height and unit. The choice goes to FormatCreatorStandardSizeSelected,
 * which receives the same list and the format creator.
 */
package com.dorderio.app.activity.main;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.display.ResourceHelper;

import org.jetbrains.anko.AlertBuilder;

import app.model.SectionItem;

import kotlin.collections.CollectionsKt;

public final class StandardSizeTouchListener implements View.OnTouchListener {

    public final FormatCreatorView formatCreator;
    public final List allStandardCustomSizes;

    public StandardSizeTouchListener(FormatCreatorView formatCreatorView, List list) {
        this.formatCreator = formatCreatorView;
        this.allStandardCustomSizes = list;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        FormatCreatorView formatCreator = this.formatCreator;
        List allStandardCustomSizes = this.allStandardCustomSizes;
        // Only react when the touch is released (ACTION_UP)
        if (motionEvent.getAction() != 1) {
            // Returning false for every other action leaves those events to the view's own
            // handling.
            return false;
        }
        Activity activity = formatCreator.getActivity();
        AlertBuilder<AlertDialog> dialog;
        if (activity != null) {
            String title = ResourceHelper.getString(R.string.select_common_paper_size);
            ArrayList dimensionsStringArray = new ArrayList(CollectionsKt.collectionSizeOrDefault(allStandardCustomSizes, 10));
            Iterator iterator = allStandardCustomSizes.iterator();
            while (iterator.hasNext()) {
                SectionItem sectionItem = (SectionItem) iterator.next();
                // Each label puts the item name next to the dimensions. For example, a 210 by 297
                // item in mm reads roughly "210 × 297 mm", depending on formatFloat.
                dimensionsStringArray.add(ResourceHelper.getStringWithArgs(R.string.s1_s2_in_brackets, sectionItem.getName(), ResourceHelper.formatFloat(sectionItem.size.getWidth()) + " × " + ResourceHelper.formatFloat(sectionItem.size.getHeight()) + " " + sectionItem.unit));
            }
            dialog = AppCompatDialogsKt.selector(activity, title, dimensionsStringArray, new FormatCreatorStandardSizeSelected(allStandardCustomSizes, formatCreator));
        } else {
            // Without an attached activity the dialog stays null and is passed to showCompat as it
            // is.
            dialog = null;
        }
        AppCompatDialogsKt.showCompat(dialog);
        // performClick is called because this listener consumes the release, which keeps the
        // view's click handling and accessibility events working.
        view.performClick();
        return true;
    }
}
