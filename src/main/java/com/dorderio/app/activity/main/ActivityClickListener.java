package com.dorderio.app.activity.main;

import android.content.Intent;
import android.view.View;

import app.callbacks2.Analytics;
import com.dorderio.app.display.ResourcesKt;
import com.dorderio.app.model.Event;
import app.model.Page;
import com.dorderio.app.model.Project;
import app.model.PrintOrder;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import app.dialogs.ServerUrls;
import com.dorderio.app.utilities.Support;
import com.dorderio.app.utilities.SupportKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.ViewUtils;
import com.dorderio.app.widget.EditTextWithOnBack;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.core.AppLogger;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.FormBody;
import app.display.ResourceHelper;

public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Selects which case of onClick runs, so it must match the runtime class of target.
     */
    private final int type;
    /**
     * Held as Object and cast in each case, for example to a DesignEditorActivity for type 0 or to
     * a BottomSheetBehavior for type 1.
     */
    private final Object target;
    
    public ActivityClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }
    
    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                DesignEditorActivity designEditorActivity = (DesignEditorActivity) this.target;
                Analytics.instance.logSimpleEvent("Report PDF copyright infringement", true, true);
                Project project = designEditorActivity.project;
                List<Page> pages;
                Page page;
                long pageId;
                // currentPage is treated as 1-based: with currentPage 3, the page at index 2 is
                // looked up. If the project, its page list or that index is missing, the raw page
                // number is reported in place of a page id.
                if (project != null && (pages = project.getPages()) != null
                        && (page = CollectionsKt.getOrNull(pages, designEditorActivity.currentPage - 1)) != null) {
                    pageId = page.getId();
                } else {
                    pageId = designEditorActivity.currentPage;
                }
                SupportKt.showFeedbackFormAppendingData(designEditorActivity, Support.COPYRIGHT, true, null, null, null, true, new DesignEditorActivityReportPdfJson(designEditorActivity, pageId));
                break;
            case 1:
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) this.target;
                int state = bottomSheetBehavior.getState();
                // Toggles the sheet between STATE_EXPANDED (3) and STATE_COLLAPSED (4); any other
                // state, such as dragging or settling, is left as it is.
                if (state != 3) {
                    if (state == 4) {
                        bottomSheetBehavior.setState(3);
                    }
                } else {
                    bottomSheetBehavior.setState(4);
                }
                break;
            case 2:
                LoginActivity loginActivity = (LoginActivity) this.target;
                int etEmailId = R.id.etEmail;
                // The keyboard is hidden before the field is read, and the same cached view is
                // fetched again by its id each time.
                TextInputEditText etEmail = (TextInputEditText) loginActivity.findCachedView(etEmailId);
                ResourceHelper.hideKeyboard(etEmail);
                TextInputEditText etEmail2 = (TextInputEditText) loginActivity.findCachedView(etEmailId);
                String trimmedText = HelpersKt.getTrimmedText(etEmail2);
                // Only a trimmed address that passes isValidEmail reaches the server; otherwise
                // the field shows an error and no request is made.
                if (UtilsKt.isValidEmail(trimmedText)) {
                    loginActivity.setProgressVisibility(0);
                    // Posts the fields emailAddress, an empty submit and app set to "1" to the
                    // resetpassword endpoint on the base URL, and hands the reply to
                    // ForgotPasswordResponseHandler for this activity.
                    new FirestarterK(loginActivity, "resetpassword", new FormBody.Builder().add("emailAddress", trimmedText).add("submit", "").add("app", "1").build(), ServerUrls.baseUrl, true, false, MethodType.POST, false, false, false, null, new ForgotPasswordResponseHandler(loginActivity));
                    break;
                } else {
                    TextInputEditText etEmail3 = (TextInputEditText) loginActivity.findCachedView(etEmailId);
                    ViewUtils.showError(etEmail3, R.string.please_enter_a_valid_email_address);
                    break;
                }
            case 3:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.setProgressVisibility(0);
                // Progress is shown before credit is fetched, with ShowAvailableCreditAction as
                // the callback, and the drawer closes without waiting for the result.
                UtilsKt.fetchCredit(mainActivity, new ShowAvailableCreditAction(mainActivity));
                mainActivity.closeDrawerIfOpen();
                break;
            case 4:
                OrderPrintActivity orderPrintActivity = (OrderPrintActivity) this.target;
                EditTextWithOnBack editTextWithOnBack = (EditTextWithOnBack) orderPrintActivity.findCachedView(R.id.etCopies);
                ResourceHelper.hideKeyboard(editTextWithOnBack);
                PrintOrder printOrder = orderPrintActivity.printOrder;
                // Any failed check sets this to 1, but every check still runs, so all invalid
                // fields show their errors at once rather than only the first.
                int showError = 0;
                String paperSize;
                // A null order, a null value and an empty string all count as missing.
                if (printOrder == null || (paperSize = printOrder.getPaperSize()) == null || paperSize.length() == 0) {
                    TextInputEditText textInputEditText = (TextInputEditText) orderPrintActivity.findCachedView(R.id.etPaperSize);
                    ViewUtils.showError(textInputEditText, R.string.please_specify);
                    showError = 1;
                }
                PrintOrder printOrder2 = orderPrintActivity.printOrder;
                String paperType;
                if (printOrder2 == null || (paperType = printOrder2.getPaperType()) == null || paperType.length() == 0) {
                    ((TextInputEditText) orderPrintActivity.findCachedView(R.id.etPaperType)).setText(null);
                    TextInputEditText textInputEditText2 = (TextInputEditText) orderPrintActivity.findCachedView(R.id.etPaperType);
                    ViewUtils.showError(textInputEditText2, R.string.please_specify);
                    showError = 1;
                }
                PrintOrder printOrder3 = orderPrintActivity.printOrder;
                String coatingType;
                if (printOrder3 == null || (coatingType = printOrder3.getCoatingType()) == null || coatingType.length() == 0) {
                    TextInputEditText textInputEditText3 = (TextInputEditText) orderPrintActivity.findCachedView(R.id.etCoatingType);
                    ViewUtils.showError(textInputEditText3, R.string.please_specify);
                    showError = 1;
                }
                PrintOrder printOrder4 = orderPrintActivity.printOrder;
                String sideType;
                if (printOrder4 == null || (sideType = printOrder4.getSideType()) == null || sideType.length() == 0) {
                    TextInputEditText textInputEditText4 = (TextInputEditText) orderPrintActivity.findCachedView(R.id.etSideType);
                    ViewUtils.showError(textInputEditText4, R.string.please_specify);
                    showError = 1;
                }
                EditTextWithOnBack editTextWithOnBack2 = (EditTextWithOnBack) orderPrintActivity.findCachedView(R.id.etCopies);
                // Empty or non-numeric text gives null from parseIntegerPlain, and null always
                // fails the check below.
                Integer parseIntegerPlain = HelpersKt.parseIntegerPlain(HelpersKt.getTrimmedText(editTextWithOnBack2));
                // The range is inclusive: with min 10 and max 100, counts of 10 and 100 pass,
                // while 9 or 101 show the range message with those two numbers. With no order
                // loaded, only a null count fails.
                if (parseIntegerPlain == null || orderPrintActivity.printOrder != null
                        && (parseIntegerPlain < orderPrintActivity.printOrder.getMinCopies()
                        || parseIntegerPlain > orderPrintActivity.printOrder.getMaxCopies())) {
                    EditTextWithOnBack editTextWithOnBack3 = (EditTextWithOnBack) orderPrintActivity.findCachedView(R.id.etCopies);
                    Object[] objArr = new Object[2];
                    PrintOrder printOrder8 = orderPrintActivity.printOrder;
                    if (printOrder8 != null) {
                        objArr[0] = Integer.valueOf(printOrder8.getMinCopies());
                        objArr[1] = Integer.valueOf(printOrder8.getMaxCopies());
                        ViewUtils.showErrorText(editTextWithOnBack3, ResourcesKt.getStringWithArgs(R.string.please_choose_between_d1_and_d2, objArr));
                    } else {
                        ViewUtils.showErrorText(editTextWithOnBack3, ResourcesKt.getStringWithArgs(R.string.please_specify, new Object[0]));
                    }
                    showError = 1;
                }
                if (showError == 0) {
                    PrintOrder printOrder5 = orderPrintActivity.printOrder;
                    // areEqual compares the boxed values and accepts null. An unchanged copy count
                    // moves straight on to the editor; a changed count goes through updateOrder
                    // first.
                    if (Intrinsics.areEqual(parseIntegerPlain, printOrder5 != null ? printOrder5.getCopies() : null)) {
                        PrintOrder printOrder6 = orderPrintActivity.printOrder;
                        if (printOrder6 != null) {
                            // Posted before the editor is started, so an open export screen
                            // receives the close command.
                            new Event("cmdKillExportActivity").post(0L);
                            Pair[] pairArr = new Pair[4];
                            Project project3 = orderPrintActivity.project;
                            if (project3 == null) {
                                // project and pages are late-initialized fields; reading one
                                // before it is set throws this exception rather than passing null
                                // on.
                                Intrinsics.throwUninitializedPropertyAccessException("project");
                                throw null;
                            }
                            pairArr[0] = new Pair("argProject", HelpersKt.toJsonString(project3));
                            int[] iArr = orderPrintActivity.pages;
                            if (iArr == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("pages");
                                throw null;
                            }
                            // The editor page is the first selected page plus one, so pages {4, 5}
                            // opens page 5.
                            pairArr[1] = new Pair("argEditorCurrentPage", Integer.valueOf(ArraysKt.first(iArr) + 1));
                            pairArr[2] = new Pair("argPrintOrder", HelpersKt.toJsonString(printOrder6));
                            int[] iArr2 = orderPrintActivity.pages;
                            if (iArr2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("pages");
                                throw null;
                            }
                            Class<DesignEditorActivity> cls = DesignEditorActivity.class;
                            pairArr[3] = new Pair("argPrintPages", iArr2);
                            // The editor receives the project and the order as JSON strings along
                            // with the raw pages array, and this activity finishes once the editor
                            // has been started.
                            Intent addFlags = ViewUtils.intentFor(orderPrintActivity, cls, pairArr).addFlags(537001984);
                            orderPrintActivity.startActivity(addFlags);
                            orderPrintActivity.finish();
                        }
                    } else {
                        PrintOrder printOrder7 = orderPrintActivity.printOrder;
                        if (printOrder7 != null) {
                            // The parsed count goes to OrderPrintCopiesUpdate, which updateOrder
                            // receives as its callback.
                            orderPrintActivity.updateOrder(printOrder7, false, new OrderPrintCopiesUpdate(parseIntegerPlain));
                        }
                    }
                }
                break;
            case 5:
                OrderPrintAddressActivity orderPrintAddressActivity = (OrderPrintAddressActivity) this.target;
                orderPrintAddressActivity.showManualAddressEntry("user_action", false);
                break;
            case 6:
                OrderPrintConfirmationActivity orderPrintConfirmationActivity = (OrderPrintConfirmationActivity) this.target;
                String itemName = orderPrintConfirmationActivity.itemName;
                // A null itemName throws here, so nothing is copied.
                Intrinsics.checkNotNull(itemName);
                // Shows the copied-text message on success and the error string on failure.
                AppLogger.copyToClipboard(orderPrintConfirmationActivity, itemName, R.string.text_copied_to_clipboard, R.string.error);
                break;
            case 7:
                OrderPrintPaymentActivity orderPrintPaymentActivity = (OrderPrintPaymentActivity) this.target;
                // Starts from the recipient address id of the current order.
                orderPrintPaymentActivity.fetchExistingAddresses(orderPrintPaymentActivity.order.getRecipientAddressId());
                break;
            case 8:
                ProjectScheduleComparisonActivity projectScheduleComparisonActivity = (ProjectScheduleComparisonActivity) this.target;
                projectScheduleComparisonActivity.finish();
                break;
            case 9:
                ProjectViewHolder projectViewHolder = (ProjectViewHolder) this.target;
                // The inner action is bound to this holder, so the selection applies to this
                // holder's current project.
                projectViewHolder.withCurrentProject(true, true, projectViewHolder.new ProjectViewHolderSelectionAction());
                break;
            default:
                // The default case covers every unlisted type, including negative ones, and
                // expects a RegisterActivity target.
                RegisterActivity registerActivity = (RegisterActivity) this.target;
                AppLogger.logInfo("Explore");
                // GuestActivity opens with no extras, and the register screen stays on the stack
                // because finish is not called.
                registerActivity.startActivity(ViewUtils.intentFor(registerActivity, GuestActivity.class, new Pair[0]));
        }
    }
}
