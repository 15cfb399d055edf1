/*
 * Runs the setup dialog step that asks what the app will mostly be used for, using a radio group
 * whose choices map to UserType. initContent fills in the description and preselects the button
 * matching the first cached value under "dorderio_general_use". The positive Next button is
 * rebound after the dialog is shown. submitUserType checks the selection, shows progress and sends
 * the lower-cased type with UtilsKt.submitForm under the same key. One callback hides progress and
 * the other hands the chosen type to SetupUserTypeSuccessHandler.
 */
package com.dorderio.app.fragments.tour;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.ViewClickDispatcher;
import com.dorderio.app.model.Cache;
import com.dorderio.app.model.UserType;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import app.callbacks2.AppConfig;
import app.display.ResourceHelper;
import app.onboarding.SetupDialog;
import app.onboarding.SetupDialogFragment;
import app.onboarding.SetupDialogListener;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class SetupUserType extends SetupDialogFragment {
    public final DialogScreen dialogScreen = DialogScreen.SETUP_USER_TYPE;

    @Override
    public DialogScreen getScreen() {
        return this.dialogScreen;
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    public static final int REQUEST_CODE_NONE = 0;

    public static final int typeFlag = 0;

    /**
     * Maps view ids to views of the current view hierarchy, emptied in onDestroyView and
     * clearViews so stale views are not reused.
     */
    public Map<Integer, View> cachedViews = new LinkedHashMap();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.cachedViews.clear();
    }

    @Override
    public void configureAlert(AlertDialog.Builder db) {
        // The builder gets the Next label and the SetupDialogListener.USER_TYPE listener.
        // onShowAlertDialog later replaces the button's click handling.
        db.setPositiveButton(R.string.next, SetupDialogListener.USER_TYPE);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        SetupDialog.SetupDialogHelper.initViews(this);
        ((TextView) getCachedView(R.id.tvDescription)).setText(ResourceHelper.getStringWithArgs(R.string.what_are_you_planning_to_use_s_mostly_for_q, AppConfig.instance.getName()));
        Map<String, ? extends Collection<String>> userDetails = Cache.INSTANCE.getUserDetails();
        // Only the first stored value under "dorderio_general_use" is used. This is the same key
        // the answer is submitted under.
        Collection<String> generalUse = userDetails != null ? userDetails.get("dorderio_general_use") : null;
        String userTypeName = generalUse != null ? CollectionsKt.firstOrNull(generalUse) : null;
        // An upper-cased stored value that is not a UserType constant name preselects nothing.
        UserType userType = null;
        // Compares the upper-cased stored value with each constant's name. A stored "business"
        // becomes "BUSINESS", selects BUSINESS, and checks rbBusiness.
        for (UserType type : UserType.values())
            if (userTypeName != null && type.name().equals(HelpersKt.toUpperCaseUs(userTypeName)))
                userType = type;
        if (userType != null) {
            RadioGroup radioGroup = (RadioGroup) getCachedView(R.id.rgUserType);
            int rbId;
            // Each of the five listed constants has its own radio button. Any other constant
            // throws NoWhenBranchMatchedException.
            switch (userType) {
                case PERSONAL:
                    rbId = R.id.rbPersonal;
                    break;
                case BUSINESS:
                    rbId = R.id.rbBusiness;
                    break;
                case EMPLOYER:
                    rbId = R.id.rbEmployer;
                    break;
                case CLIENTS:
                    rbId = R.id.rbClients;
                    break;
                case NONPROFIT:
                    rbId = R.id.rbNonprofit;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            radioGroup.check(rbId);
        }
    }

    @Override
    public void onShowAlertDialog(AlertDialog d) {
        super.onShowAlertDialog(d);
        // getButton(-1) is the positive button, which exists only once the dialog is shown.
        // Setting its own click listener means the builder's USER_TYPE listener and the automatic
        // dismiss on click no longer run for it.
        d.getButton(-1).setOnClickListener(new ViewClickDispatcher(this, 29));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_setup_user_type;
    }

    // Looks a view up once and keeps it for later calls
    public View getCachedView(int id) {
        View view = this.cachedViews.get(id);

        // Returns null when there is no root view or no view with that id. Misses are not cached.
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null)
                    this.cachedViews.put(id, view);
                else
                    return null;
            } else return null;
        }

        return view;
    }

    @Override
    public void clearViews() {
        this.cachedViews.clear();
    }

    public static void submitUserType(SetupUserType this$0, View it) {
        RadioGroup rgUserType = (RadioGroup) this$0.getCachedView(R.id.rgUserType);
        // With no radio group found, a tap does nothing.
        if (rgUserType != null) {
            // RadioGroup reports -1 when nothing is checked, so the user only gets a toast.
            if (rgUserType.getCheckedRadioButtonId() <= 0) {
                ToasterKt.showFragmentToast(this$0, R.string.select_an_option);
            } else {
                View view = this$0.getCachedView(R.id.progressMain);
                // A visible progressMain marks a submission in progress, so a second tap while it
                // shows is ignored.
                if (!(view != null && view.getVisibility() == 0)) {
                    this$0.setProgress(0);
                    // Picks the UserType by the checked button's position among the group's
                    // children. The third child maps to values()[2], so the layout's child order
                    // must match UserType.values().
                    final UserType chosenType = UserType.values()[rgUserType.indexOfChild(rgUserType.findViewById(rgUserType.getCheckedRadioButtonId()))];
                    final FragmentActivity activity = this$0.getActivity();
                    if (activity != null) {
                        final SetupUserType setupUserType = this$0;
                        // Sends the lower-cased type name under the same key that initContent
                        // reads back.
                        UtilsKt.submitForm(activity, new Pair[]{new Pair("dorderio_general_use", HelpersKt.toLowerCaseName(chosenType))}, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                // This callback hides the progress again with 8, View.GONE.
                                setupUserType.setProgress(8);
                                return Unit.INSTANCE;
                            }
                        }, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                Bundle result = new Bundle();
                                result.putSerializable("item", chosenType);
                                // This callback passes the chosen type and the fragment to
                                // SetupUserTypeSuccessHandler.
                                new SetupUserTypeSuccessHandler(chosenType, setupUserType).invoke();
                                return Unit.INSTANCE;
                            }
                        });
                    }
                }
            }
        }
    }
}
