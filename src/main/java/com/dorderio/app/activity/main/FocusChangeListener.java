/*
 * Reacts to focus changes on two screens, chosen by the action code. Code 0 renames an export's
 * project when its name field loses focus; any other code edits the number of print copies on the
 * order screen. The rename sends a PATCH with the new name only when the trimmed text differs from
 * the project title. The copies field shows the raw number while focused. On losing focus, its
 * text is parsed, checked against the order's limits, and then either shown again as a plural
 * label or written to the order through updateOrder.
 */
package com.dorderio.app.activity.main;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.dorderio.app.model.Project;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.EditTextWithOnBack;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;

import java.util.Objects;

import app.callbacks2.Analytics;

import app.dialogs.ServerUrls;

import app.display.ResourceHelper;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import app.model.PrintOrder;

import okhttp3.RequestBody;

import org.json.JSONObject;

import com.dorderio.app.utilities.ViewUtils;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int action;
    public final Object target;

    /**
     * The target must be an ExportActivity for action 0 and an OrderPrintActivity for any other
     * action, or the casts in onFocusChange throw ClassCastException.
     */
    public FocusChangeListener(ToolbarActivity toolbarActivity, int action) {
        this.action = action;
        this.target = toolbarActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        try {
            if (this.action == 0) {
                ExportActivity exportActivity = (ExportActivity) this.target;
                if (!hasFocus) {
                    TextInputEditText textInputEditText = (TextInputEditText) exportActivity.findCachedView(R.id.etProjectName);
                    String trimmedText = HelpersKt.getTrimmedText(textInputEditText);
                    Project project = exportActivity.project;
                    // Trimming happens before the comparison, so "Party " against the title
                    // "Party" sends nothing.
                    if (!Objects.equals(trimmedText, project.getTitle())) {
                        exportActivity.setLoading(true);
                        JSONObject joProject = new JSONObject().put("name", trimmedText);
                        String companyId = UsageKt.getCompanyId();
                        // The path holds the company id and the project's design id. The body is
                        // the JSON {"name": trimmed text}, sent with PATCH to the server's base
                        // URL, and onRenamed(trimmedText) is given as the last argument.
                        String format = String.format("brand/companies/%1$s/designs/%2$s", companyId, exportActivity.project.getDesignId());
                        RequestBody body = UtilsKt.jsonToRequestBody(joProject);
                        String baseUrl = ServerUrls.INSTANCE.getBaseUrl();
                        MethodType methodType = MethodType.PATCH;
                        new FirestarterK<>(exportActivity, format, body, baseUrl, UsageKt.isOfflineMode(), false, methodType, false, false, false, null,
                                exportActivity.onRenamed(trimmedText));
                    }
                }
            } else {
                OrderPrintActivity orderPrintActivity = (OrderPrintActivity) this.target;
                // On focus, the field switches to the bare number so it can be edited. With no
                // order, or no copies set, the field's text is set to null.
                if (hasFocus) {
                    EditText editText = (EditTextWithOnBack) orderPrintActivity.findCachedView(R.id.etCopies);
                    String copiesText = null;
                    PrintOrder printOrder = orderPrintActivity.printOrder;
                    if (printOrder != null) {
                        Integer copies = printOrder.getCopies();
                        if (copies != null) {
                            copiesText = copies.toString();
                        }
                    }
                    editText.setText(copiesText);
                } else {
                    Activity activity = ResourceHelper.getActivity(view.getContext());
                    // Nothing is done when the view has no activity or its activity is destroyed.
                    if (activity != null && !activity.isDestroyed()) {
                        ResourceHelper.hideKeyboard(activity, view);
                        int etCopies = R.id.etCopies;
                        EditTextWithOnBack copiesField = (EditTextWithOnBack) orderPrintActivity.findCachedView(etCopies);
                        // Text that does not parse as an integer gives null, which leaves both the
                        // field and the order unchanged.
                        Number number = HelpersKt.parseIntegerPlain(HelpersKt.getTrimmedText(copiesField));
                        if (number != null) {
                            int intValue = number.intValue();
                            PrintOrder order = orderPrintActivity.printOrder;
                            // Example: with limits of 10 and 500, entering 5 or 600 shows the
                            // range error with 10 and 500 and returns without touching the order.
                            // With no order, any number passes this check.
                            if (order != null && (intValue < order.getMinCopies() || intValue > orderPrintActivity.printOrder.getMaxCopies())) {
                                EditTextWithOnBack editText = (EditTextWithOnBack) orderPrintActivity.findCachedView(etCopies);
                                ViewUtils.showErrorMessage(editText, ResourceHelper.getStringWithArgs(R.string.please_choose_between_d1_and_d2,
                                        orderPrintActivity.printOrder.getMinCopies(), orderPrintActivity.printOrder.getMaxCopies()));
                                return;
                            }
                            PrintOrder currentOrder = orderPrintActivity.printOrder;
                            Integer currentCopies;
                            // Entering the number already on the order only restores the plural
                            // copies label for that number; the order is not updated.
                            boolean unchanged = currentOrder != null && (currentCopies = currentOrder.getCopies()) != null
                                    && intValue == currentCopies.intValue();
                            if (unchanged) {
                                ((EditTextWithOnBack) orderPrintActivity.findCachedView(etCopies))
                                        .setText(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_copies, intValue));
                            } else {
                                // A new value is logged, its error is cleared, and the order is
                                // updated with an OrderPrintCopiesUpdate carrying the number. With
                                // no order, nothing is updated.
                                Analytics.instance.logEvent("Selected print copies",
                                        MapsKt.mapOf(new Pair<>("option", String.valueOf(intValue))), true, true);
                                EditTextWithOnBack editText = (EditTextWithOnBack) orderPrintActivity.findCachedView(etCopies);
                                ViewUtils.clearError(editText);
                                PrintOrder order2 = orderPrintActivity.printOrder;
                                if (order2 != null) {
                                    orderPrintActivity.updateOrder(order2, false, new OrderPrintCopiesUpdate(intValue));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as from JSONObject.put) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
