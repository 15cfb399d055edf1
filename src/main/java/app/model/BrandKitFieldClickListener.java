/*
 * Click handler that forwards each click to BrandKitField.submit with the input list, progress
 * view, activity, dialog, current values, fields and callback it captured when built.
 */
package app.model;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class BrandKitFieldClickListener implements View.OnClickListener {
    public final Activity context;
    public final AlertDialog dialog;
    public final List input;
    public final List currentValues;
    public final kotlin.jvm.functions.Function0 andDo;
    public final List fields;
    public final View progress;

    public BrandKitFieldClickListener(List input, View progress, Activity context, AlertDialog dialog, List currentValues, List fields, kotlin.jvm.functions.Function0 andDo) {
        this.input = input;
        this.progress = progress;
        this.context = context;
        this.dialog = dialog;
        this.currentValues = currentValues;
        this.fields = fields;
        this.andDo = andDo;
    }

    @Override
    public final void onClick(View it) {
        BrandKitField.Companion companion = BrandKitField.Companion;
        // The same list and view references are passed on every click, so changes made to those
        // lists between clicks are seen by submit.
        BrandKitField.submit(this.input, this.progress, this.context, this.dialog, this.currentValues, this.fields, this.andDo);
    }
}
