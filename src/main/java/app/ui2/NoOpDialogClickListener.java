/*
 * Holds six preset, shared instances of one DialogInterface listener class, told apart by a kind
 * number. A dialog can take one of them as a button listener when the click needs no handling.
 */
package app.ui2;

import android.content.DialogInterface;

import com.dorderio.app.fragments.StripePayment;
import com.dorderio.app.fragments.tour.SetupAppThemeDialog;
import com.dorderio.app.fragments.tour.SetupEmailValidationDialog;
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact;

import app.callbacks2.ShareYourLoveDialog;
import app.picker.FileOpenerFragment;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Kinds 0 to 4 map to StripePayment, SetupAppThemeDialog, SetupEmailValidationDialog,
     * SetupPlaceholdersContact and ShareYourLoveDialog; defaultListener (5) and any other kind
     * fall to FileOpenerFragment.
     */
    public static final NoOpDialogClickListener stripePaymentListener = new NoOpDialogClickListener(0);
    public static final NoOpDialogClickListener tourListener1 = new NoOpDialogClickListener(1);
    public static final NoOpDialogClickListener tourListener2 = new NoOpDialogClickListener(2);
    public static final NoOpDialogClickListener setupPlaceholdersContactListener = new NoOpDialogClickListener(3);
    public static final NoOpDialogClickListener brandKitListener = new NoOpDialogClickListener(4);
    public static final NoOpDialogClickListener defaultListener = new NoOpDialogClickListener(5);
    /**
     * Set once at construction and read only in onClick.
     */
    public final int kind;

    public NoOpDialogClickListener(int i) {
        this.kind = i;
    }

    // Each listener only reads its owner's static field; the dialog closes on its own.
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which argument, the pressed button, is ignored, so every button of a dialog behaves
        // the same.
        switch (this.kind) {
            case 0:
                int paymentId = StripePayment.CLASS_ID;
                return;
            case 1:
                int themeId = SetupAppThemeDialog.CLASS_ID;
                return;
            case 2:
                int emailId = SetupEmailValidationDialog.CLASS_ID;
                return;
            case 3:
                int contactId = SetupPlaceholdersContact.CLASS_ID;
                return;
            case 4:
                int loveId = ShareYourLoveDialog.CLASS_ID;
                return;
            default:
                int openerId = FileOpenerFragment.CLASS_ID;
                return;
        }
    }
}
