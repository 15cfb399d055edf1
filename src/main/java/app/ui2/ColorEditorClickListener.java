/*
 * Handles a dialog button by kind: kind 0 treats target as a ColorEditor and applies its color,
 * and every other kind treats target as a JsResult and passes it, with the dialog and button, to
 * PaymentAuthWebChromeClient.b.
 */
package app.ui2;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.dorderio.app.fragments.ColorEditor;
import com.stripe.android.view.PaymentAuthWebChromeClient;

public final class ColorEditorClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ColorEditorClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A target whose type does not match its kind fails with ClassCastException.
        switch (kind) {
            case 0: {
                ColorEditor editor = (ColorEditor) target;
                editor.applyColor();
                return;
            }
            default:
                PaymentAuthWebChromeClient.b((JsResult) target, dialog, which);
                return;
        }
    }
}
