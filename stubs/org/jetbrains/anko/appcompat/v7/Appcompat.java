// Replacement for the Anko library's appcompat alert builder (org.jetbrains.anko.appcompat.v7),
// not the library itself: the members that this app calls, written from its callers.
package org.jetbrains.anko.appcompat.v7;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import org.jetbrains.anko.AlertBuilder;

/** Builds a real androidx AlertDialog from what is set on it. */
public class Appcompat implements AlertBuilder<AlertDialog> {
    private final Context ctx;
    private final AlertDialog.Builder builder;
    private CharSequence title;
    private int titleResource;
    private CharSequence message;
    private int messageResource;
    private View customView;

    public Appcompat(Context ctx) {
        this.ctx = ctx;
        this.builder = new AlertDialog.Builder(ctx);
    }

    @Override public Context getCtx() { return ctx; }

    @Override public CharSequence getTitle() { return title; }
    @Override public void setTitle(CharSequence value) { title = value; builder.setTitle(value); }

    @Override public int getTitleResource() { return titleResource; }
    @Override public void setTitleResource(int value) { titleResource = value; builder.setTitle(value); }

    @Override public CharSequence getMessage() { return message; }
    @Override public void setMessage(CharSequence value) { message = value; builder.setMessage(value); }

    @Override public int getMessageResource() { return messageResource; }
    @Override public void setMessageResource(int value) { messageResource = value; builder.setMessage(value); }

    @Override public View getCustomView() { return customView; }
    @Override public void setCustomView(View value) { customView = value; builder.setView(value); }

    @Override
    public void positiveButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void negativeButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void neutralPressed(String buttonText, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNeutralButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void neutralPressed(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNeutralButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void items(List<? extends CharSequence> items, Function3<? super DialogInterface, ? super CharSequence, ? super Integer, Unit> onItemSelected) {
        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> onItemSelected.invoke(dialog, items.get(which), which));
    }

    @Override public AlertDialog build() { return builder.create(); }

    @Override public AlertDialog show() { return builder.show(); }
}
