/*
 * Turns a touch on a field into opening a picker or payment dialog on the screen that owns it,
 * with kind choosing the screen class and the dialog. Each branch casts target to its screen
 * class. Most branches act only when getAction() returns 1 and then call performClick so the
 * view's click handling still runs. Dialogs that need arguments are created from DialogScreen,
 * given key/value pairs through JavaHelpers.withArgs, and shown with false. Plain DialogScreen
 * entries are shown with true. The boolean returned tells Android whether the touch was consumed.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.main.EditProfileActivity;
import com.dorderio.app.activity.main.EditorActivity;
import com.dorderio.app.activity.main.OrderPrintAddressActivity;
import com.dorderio.app.activity.main.OrderPrintPaymentActivity;
import com.dorderio.app.activity.main.Registration;
import com.dorderio.app.fragments.tour.BrandKitCompanyCategory;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;

import app.core.FragmentUtils;
import app.reflection.JavaHelpers;
import kotlin.Pair;

public final class ActivityTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    /**
     * target stays untyped until onTouch casts it, so the object passed must be of the class that
     * kind expects.
     */
    public ActivityTouchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Kind 0 and the default branch return true for every event, so the view never handles
        // touches itself. Kinds 1, 3, 4 and 5 return true only when they open a dialog. Kind 2
        // always returns false.
        switch (kind) {
            case 0:
                UpgradeActivity upgradeActivity = (UpgradeActivity) this.target;
                int requestNone = UpgradeActivity.REQUEST_NONE;
                if (motionEvent.getAction() == 1) {
                    DialogScreenFragment paymentMethods = DialogScreen.PAYMENT_METHODS.create();
                    Pair[] itemArgs = new Pair[1];
                    // The activity's hashCode is widened to long and passed under the "item" key;
                    // kind 4 builds the same argument.
                    Long item = (long) upgradeActivity.hashCode();
                    itemArgs[0] = new Pair<>("item", item);
                    JavaHelpers.withArgs(paymentMethods, itemArgs);
                    upgradeActivity.showDialog(paymentMethods, false);
                }
                return true;
            case 1:
                EditProfileActivity editProfileActivity = (EditProfileActivity) this.target;
                int defaultState = EditProfileActivity.DEFAULT_STATE;
                if (motionEvent.getAction() == 1) {
                    editProfileActivity.showDialog(DialogScreen.COUNTRY_PICKER, true);
                    view.performClick();
                    return true;
                }
                return false;
            case 2:
                EditorActivity editorActivity = (EditorActivity) this.target;
                int defaultActionIndex = EditorActivity.DEFAULT_ACTION_INDEX;
                // blockAutoHide is true for every action except 1 and is cleared on action 1. Only
                // then is the picker hidden, and only when pendingActionIndex is 0 or more, and a
                // click performed.
                editorActivity.blockAutoHide = motionEvent.getAction() != 1;
                if (!editorActivity.blockAutoHide && editorActivity.pendingActionIndex >= 0)
                    editorActivity.hidePullOutPicker();
                if (!editorActivity.blockAutoHide)
                    view.performClick();
                // Returning false leaves the rest of the touch handling to the view.
                return false;
            case 3:
                OrderPrintAddressActivity addressActivity = (OrderPrintAddressActivity) this.target;
                int noValue = OrderPrintAddressActivity.NO_VALUE;
                if (motionEvent.getAction() == 1) {
                    OrderPrintAddressActivity orderPrintAddressActivity = addressActivity;
                    DialogScreenFragment create = DialogScreen.COUNTRY_PICKER.create();
                    Pair[] pairs = new Pair[1];
                    Boolean bool = true;
                    // This country picker gets argRemoveOtherCountryOption set to true. The kind 1
                    // branch instead shows the plain COUNTRY_PICKER entry with no arguments.
                    pairs[0] = new Pair<>("argRemoveOtherCountryOption", bool);
                    JavaHelpers.withArgs(create, pairs);
                    orderPrintAddressActivity.showDialog(create, false);
                    view.performClick();
                    return true;
                }
                return false;
            case 4:
                OrderPrintPaymentActivity paymentActivity = (OrderPrintPaymentActivity) this.target;
                int defaultInt = OrderPrintPaymentActivity.DEFAULT_INT;
                if (motionEvent.getAction() == 1) {
                    // If the sign-in flow has not started, the touch returns false and no dialog
                    // appears, even on action 1.
                    if (paymentActivity.isSignInFlowStarted()) {
                        OrderPrintPaymentActivity orderPrintPaymentActivity = paymentActivity;
                        DialogScreenFragment paymentDialog = DialogScreen.PAYMENT_METHODS.create();
                        Pair[] paymentArgs = new Pair[2];
                        Integer hashCode = paymentActivity.hashCode();
                        Long l = (long) hashCode;
                        paymentArgs[0] = new Pair<>("item", l);
                        // Unlike kind 0, this payment dialog also gets argGooglePay set to true,
                        // so it carries two arguments.
                        paymentArgs[1] = new Pair<>("argGooglePay", true);
                        JavaHelpers.withArgs(paymentDialog, paymentArgs);
                        orderPrintPaymentActivity.showDialog(paymentDialog, false);
                        view.performClick();
                        return true;
                    }
                    return false;
                }
                return false;
            case 5:
                Registration registration = (Registration) this.target;
                if (motionEvent.getAction() == 1) {
                    // Registration shows the dialog through the activity it returns from
                    // getActivity(), not on itself.
                    registration.getActivity().showDialog(DialogScreen.LANGUAGE_PICKER, true);
                    view.performClick();
                    return true;
                }
                return false;
            default:
                BrandKitCompanyCategory companyCategory = (BrandKitCompanyCategory) this.target;
                int none = BrandKitCompanyCategory.NONE;
                if (motionEvent.getAction() == 1) {
                    // The picker is shown only while the fragment has a ToolbarActivity. The touch
                    // is still consumed when there is none.
                    ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(companyCategory);
                    if (toolbarActivity != null) {
                        toolbarActivity.showDialog(DialogScreen.BUSINESS_CATEGORY_PICKER, true);
                    }
                }
                return true;
        }
    }
}
