/*
 * Routes each click to one of many screen-specific actions, chosen by the integer type given at
 * construction together with the object to act on. onClick casts the target to the class that type
 * expects and calls into that screen, so a type paired with a target of another class fails with a
 * ClassCastException on click. Several branches change public fields on the target, such as
 * reacted flags, regenerateImage or editPending, before calling its methods. Some branches act
 * through an Event posted with post(0L) instead of calling the screen directly. Branches 7, 23 and
 * 27 catch any Throwable, log it at level 6 and then show an error to the user.
 */
package com.dorderio.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.utilities.BillingScope;

import app.onboarding.BrandKitLibraryFragment;

import com.android.billingclient.api.SkuDetails;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.FormatCreatorView;
import com.dorderio.app.activity.main.OrderPrintConfirmationActivity;
import com.dorderio.app.activity.main.ProjectScheduleComparisonActivity;
import com.dorderio.app.activity.main.Projects;
import com.dorderio.app.activity.main.SchedulePostActivity;
import com.dorderio.app.activity.main.ViewerActivity;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.fragments.CustomColorPicker;
import com.dorderio.app.fragments.FriendProjects;
import com.dorderio.app.fragments.Schedule;
import com.dorderio.app.fragments.StripePayment;
import com.dorderio.app.fragments.create.Create;
import com.dorderio.app.fragments.create.FacebookPhotoPicker;
import com.dorderio.app.fragments.create.InstagramPhotoPicker;
import com.dorderio.app.fragments.tour.BubbleGame;
import com.dorderio.app.fragments.tour.MoreAppsTour;
import com.dorderio.app.fragments.tour.SetupAppThemeDialog;
import com.dorderio.app.fragments.tour.SetupEmailValidationDialog;
import com.dorderio.app.fragments.tour.SetupPlaceholdersCompany;
import com.dorderio.app.fragments.tour.SetupProjects;
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked;
import com.dorderio.app.model.Cache;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.model.Size;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.Authenticator;
import com.dorderio.app.utilities.BillingHelper;
import com.dorderio.app.utilities.CreditsIab;
import com.dorderio.app.utilities.PdfToolsKt;
import com.dorderio.app.utilities.SubscriptionIab;
import com.dorderio.app.utilities.SupportKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.BoardPicker;
import com.dorderio.core.activity.SearchContainerActivity;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.stripe.android.view.CardMultilineWidget;

import app.callbacks2.Analytics;
import app.callbacks2.AppConfig;

import app.model.Design;
import app.model.Format;
import app.model.FormatSection;
import app.model.Region;

import app.display.PreferencesKt;
import app.display.ResourceHelper;


import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.ui.ObjectTypeToken;
import app.ui.RecordTypeToken;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

import app.ui2.CardPaymentFragment;

import com.dorderio.app.utilities.ViewUtils;

import app.core.AppLogger;
import app.core.FragmentUtils;

/**
 * One listener class serves many unrelated screens, so each view gets its own instance with its
 * own target and type.
 */
public final class ClickDispatcher implements View.OnClickListener {

    /**
     * Selects the branch in onClick: 0 to 28 are handled one by one, and any other value,
     * negatives included, falls to the BoardPicker default.
     */
    public final int type;
    /**
     * Object the chosen branch acts on; it must be an instance of the class that the branch for
     * type casts it to.
     */
    public final Object target;

    /**
     * Only stores the two values; nothing is checked until onClick runs the cast.
     */
    public ClickDispatcher(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * The clicked view is used only by branches that pass it on (6, 9, 15, 24, 25 and the
     * default); the other branches ignore it.
     */
    @Override
    public final void onClick(View view) {
        switch (type) {
            // Marks the credit offer as answered, then starts a purchase of the last entry in the
            // product title list; on an empty list, Kotlin's last throws NoSuchElementException.
            case 0: {
                CreditOfferActivity b1 = (CreditOfferActivity) target;
                int i = CreditOfferActivity.initialFlag;

                b1.reacted = true;
                CreditsIab.DefaultImpls.payWithGoogle(b1, kotlin.collections.CollectionsKt.last(CreditsIab.DefaultImpls.getProductTitles(b1)));

                break;
            }

            // When the screen was opened from an in-app flow the click only closes it; otherwise
            // it checks for existing purchases through a billing connection.
            case 1: {
                DowngradeActivity b1 = (DowngradeActivity) target;
                int i = DowngradeActivity.DEFAULT_ZERO;

                if (b1.fromInApp)
                    b1.finish();
                else {
                    // The keyboard is hidden and the progress dialog shown before connecting, so
                    // both are in place while the connection is being made.
                    ResourceHelper.hideKeyboard(b1);
                    b1.showProgress(R.string.checking_for_existing_purchases, R.string.loading, true);

                    final BillingHelper helper = new BillingHelper();
                    // The listener is built from this helper and receives the BillingResult once
                    // startConnection reports the connection outcome; the branch itself does
                    // nothing after starting it.
                    final kotlin.jvm.functions.Function1<com.android.billingclient.api.BillingResult, kotlin.Unit> listener = b1.onBillingConnected(helper);

                    helper.startConnection(b1, BillingScope.INSTANCE, listener);
                }

                break;
            }

            // Delegates straight to the import screen with a fixed set of three flags.
            case 2: {
                PdfImportActivity activity = (PdfImportActivity) target;

                activity.startImport(true, true, false);

                break;
            }

            // Records that the user reacted, then pays for the offered discount subscription.
            case 3: {
                ScrollableUpgradeOfferActivity b1 = (ScrollableUpgradeOfferActivity) target;
                int none = ScrollableUpgradeOfferActivity.NONE;

                b1.reacted = true;
                SkuDetails discountDetails = b1.discountDetails;
                String sku;
                // Prefers the SKU of the loaded discount details; if they or their SKU are null,
                // it maps the annual or monthly discount id through getSkuForFlavor, e.g. null
                // details with isDiscountAnnual true pass the yearly id.
                if (discountDetails == null || (sku = discountDetails.getSku()) == null)
                    sku = b1.getSkuForFlavor(b1.isDiscountAnnual() ?
                            "com.dorderio.pro.yearly.discount.2" :
                            "com.dorderio.pro.monthly.discount.1"
                    );
                SubscriptionIab.DefaultImpls.payForProduct(b1, sku);

                break;
            }

            // Fetches the user details and hands them to the callback the brand kit screen builds,
            // which does the rest.
            case 4: {
                SetupBrandKitActivity activity = (SetupBrandKitActivity) target;

                UtilsKt.withUserDetails(activity, activity.onUserDetails());

                break;
            }

            // Same purchase path as branch 3, but on UpgradeOfferActivity with its own flag and
            // annual check.
            case 5: {
                UpgradeOfferActivity b1 = (UpgradeOfferActivity) target;
                final int i = UpgradeOfferActivity.NO_REQUEST_CODE;

                b1.hasReacted = true;
                SkuDetails discountDetails = b1.discountDetails;
                String sku;
                if (discountDetails == null || (sku = discountDetails.getSku()) == null)
                    sku = b1.getSkuForFlavor(b1.isAnnualDiscount() ?
                            "com.dorderio.pro.yearly.discount.2" :
                            "com.dorderio.pro.monthly.discount.1"
                    );
                SubscriptionIab.DefaultImpls.payForProduct(b1, sku);

                break;
            }

            // Report-PDF handling lives in the editor; the view is passed through unchanged.
            case 6:
                DesignEditorActivity.showReportPdf((DesignEditorActivity) target, view);
                break;

            // Validates the name, unit, width and height typed into the format creator and, if all
            // pass, adds or selects the format.
            case 7: {
                FormatCreatorView creator = (FormatCreatorView) target;

                Activity activity = creator.getActivity();

                // With no activity there is nowhere to show toasts or errors, so the whole branch
                // is skipped.
                if (activity != null) {
                    Throwable error;
                    // Hides the keyboard from each of the three fields first; any field may be
                    // null and is then skipped.
                    try {
                        EditText field = creator.nameField();
                        if (field != null)
                            ResourceHelper.hideKeyboard(field);

                        field = creator.widthField();
                        if (field != null)
                            ResourceHelper.hideKeyboard(field);

                        field = creator.heightField();
                        if (field != null)
                            ResourceHelper.hideKeyboard(field);

                        // The name is trimmed text or null; an empty or null name only counts as
                        // an error for a custom format, checked below.
                        EditText nameText = creator.nameField();
                        final String name = nameText != null ? HelpersKt.getTrimmedText(nameText) : null;

                        final MaterialButtonToggleGroup group = creator.unitToggleGroup();
                        MaterialButtonToggleGroup unitGroup;
                        final Region region;

                        // The unit is resolved only when a button is checked: no checked button
                        // (id -1) or no toggle group leaves region null, which later shows the
                        // invalid unit toast.
                        if (!(group != null && group.getCheckedButtonId() == -1) && (unitGroup = creator.unitToggleGroup()) != null) {
                            List<Region> teams = Cache.teams;
                            View checked = unitGroup.findViewById(unitGroup.getCheckedButtonId());
                            // The checked button's position among the group's children indexes
                            // Cache.teams; getOrNull gives null when the position is past the
                            // list, e.g. the third button against a two-entry list.
                            region = kotlin.collections.CollectionsKt.getOrNull(teams, unitGroup.indexOfChild(checked));
                        } else
                            region = null;

                        EditText widthText = creator.widthField();
                        String widthString;
                        Double widthValue;
                        final double w;
                        // Blank or unparseable width becomes 0.0, so it then fails the minimum
                        // check whenever region.left is above zero.
                        if (widthText != null && (widthString = HelpersKt.getTrimmedText(widthText)) != null
                                && (widthValue = HelpersKt.parseDoubleLocalized(widthString)) != null)
                            w = widthValue;
                        else
                            w = 0.0;

                        EditText heightText = creator.heightField();
                        double h = 0.0;
                        // Height is read the same way as width, defaulting to 0.0 when the field
                        // is missing, blank or unparseable.
                        if (heightText != null) {
                            String heightString = HelpersKt.getTrimmedText(heightText);
                            if (heightString != null) {
                                Double heightValue = HelpersKt.parseDoubleLocalized(heightString);
                                if (heightValue != null)
                                    h = heightValue;
                            }
                        }

                        // Every check below runs even after one fails, so each bad field shows its
                        // error at once instead of one per click.
                        boolean invalid = false;

                        // Without a unit no size can be checked, so only the unit toast is shown
                        // and the size checks are skipped.
                        if (region == null) {
                            ToasterKt.iToastRes(activity, R.string.invalid_unit);

                            invalid = true;
                        } else {
                            // Lowercased label is only used as the unit word inside the error
                            // messages.
                            String unit = HelpersKt.toLowerCaseUs(region.label);

                            // A name is required only for a custom format; the other flow builds
                            // an unnamed format.
                            if (creator.isCustomFormat() && (name == null || name.length() == 0)) {
                                EditText invalidField = creator.nameField();
                                if (invalidField != null)
                                    ViewUtils.showErrorRes(invalidField, R.string.format_name_empty);

                                invalid = true;
                            }

                            // Width must lie between region.left and region.top; the else-if gives
                            // at most one width error, e.g. with left 1 and top 50 a width of 0.5
                            // fails the minimum and 60 fails the maximum.
                            if (w < region.left) {
                                EditText invalidField = creator.widthField();
                                if (invalidField != null)
                                    ViewUtils.showError(invalidField, ResourceHelper.getStringWithArgs(R.string.the_minimum_allowed_width_is_s1_s2, new Object[]{ResourceHelper.formatDecimal(region.left), unit}));

                                invalid = true;
                            } else if (w > region.top) {
                                EditText invalidField = creator.widthField();
                                if (invalidField != null)
                                    ViewUtils.showError(invalidField, ResourceHelper.getStringWithArgs(R.string.the_maximum_allowed_width_is_s1_s2, new Object[]{ResourceHelper.formatDecimal(region.top), unit}));

                                invalid = true;
                            }

                            // Height must lie between region.right and region.bottom, with the
                            // same one-error-per-field rule as width.
                            if (h < region.right) {
                                EditText invalidField = creator.heightField();
                                if (invalidField != null)
                                    ViewUtils.showError(invalidField, ResourceHelper.getStringWithArgs(R.string.the_minimum_allowed_height_is_s1_s2, new Object[]{ResourceHelper.formatDecimal(region.right), unit}));

                                invalid = true;
                            } else if (h > region.bottom) {
                                EditText invalidField = creator.heightField();
                                if (invalidField != null)
                                    ViewUtils.showError(invalidField, ResourceHelper.getStringWithArgs(R.string.the_maximum_allowed_height_is_s1_s2, new Object[]{ResourceHelper.formatDecimal(region.bottom), unit}));

                                invalid = true;
                            }
                        }

                        // Name, width and height are already held in locals, so clearing the
                        // fields below does not affect the values used.
                        if (!invalid) {
                            ResourceHelper.hideKeyboard(activity, null);

                            EditText fieldToClear = creator.nameField();
                            if (fieldToClear != null)
                                fieldToClear.setText(null);

                            fieldToClear = creator.widthField();
                            if (fieldToClear != null)
                                fieldToClear.setText(null);

                            fieldToClear = creator.heightField();
                            if (fieldToClear != null)
                                fieldToClear.setText(null);

                            // Custom formats are stored through addCustomFormat with the
                            // lowercased unit label, and the toast shows the name of the returned
                            // format.
                            if (creator.isCustomFormat())
                                ToasterKt.iToast(activity, ResourceHelper.getStringWithArgs(R.string.added_format_s, new Object[]{FormatCreatorView.FormatCreatorImpl.addCustomFormat(creator, name, new Size(w, h), HelpersKt.toLowerCaseUs(region.label)).getName()}));
                            else {
                                // Otherwise a one-off format is built and broadcast instead of
                                // stored: its key is empty, its size is narrowed from double to
                                // float, and its unit is the label as written.
                                Format format = new Format();

                                format.setKey("");
                                format.setWidth((float) w);
                                format.setHeight((float) h);
                                format.setUnit(region.label);
                                format.setCustom(true);

                                // The activity's hashCode travels as the event's int argument,
                                // which lets a receiver tell which screen the selection came from.
                                new Event("cmdFormatSelected", "", activity.hashCode(), null, format, null, null, null, null, null, null).post(0L);
                            }
                        }

                        // Reached only if nothing above threw; any Throwable instead is kept and
                        // logged.
                        error = null;
                    } catch (Throwable th) {
                        error = th;
                        AppLogger.logThrowable(6, th);
                    }

                    // Shows the generic error once, after logging, for any failure in the branch.
                    if (error != null)
                        UtilsKt.showGenericError(activity);
                }

                break;
            }

            // Only closes the confirmation screen.
            case 8: {
                OrderPrintConfirmationActivity activity = (OrderPrintConfirmationActivity) target;

                activity.finish();
                break;
            }

            // Submit handling lives in the comparison screen; the view is passed through.
            case 9:
                ProjectScheduleComparisonActivity.onSubmitClick((ProjectScheduleComparisonActivity) target, view);
                break;

            // Clicking the ad placeholder shows a toast naming the pro product and then the
            // upgrade prompt; both are skipped if the holder has no recycler or the recycler has
            // no activity.
            case 10: {
                Projects.RemovableAdViewHolder holder = (Projects.RemovableAdViewHolder) target;

                Recycler recycler = holder.getRecycler();
                if (recycler != null) {
                    Activity activity = recycler.getActivity2();
                    if (activity != null) {
                        ToasterKt.iToast(activity, ResourceHelper.getStringWithArgs(R.string.upgrade_s_to_remove_ads, AppConfig.instance.getProName()));
                        UtilsKt.showUpgradePrompt(activity, "Remove ads", false, false);
                    }
                }

                break;
            }

            // Rebuilds the preview only when no work is in progress and the preview is stale;
            // otherwise the click does nothing.
            case 11: {
                SchedulePostActivity activity = (SchedulePostActivity) target;

                // regenerateImage is set before updatePreviewLayout and loadPreview run, and the
                // options menu is invalidated last so it is rebuilt after the preview state
                // changes.
                if (!activity.isProcessing && activity.isPreviewStale()) {
                    activity.regenerateImage = true;
                    activity.updatePreviewLayout(false);
                    activity.loadPreview(false, false);
                    activity.invalidateOptionsMenu();
                }

                break;
            }

            // Decides what the viewer's main action does; the conditions are checked in order and
            // only the first match runs.
            case 12: {
                ViewerActivity b1 = (ViewerActivity) target;
                final int i = ViewerActivity.defaultFlags;

                // A raw PDF on the free PDF flavor does nothing; any other raw PDF goes to the PDF
                // import-and-edit path tagged with the viewer screen.
                if (b1.project.isRawPdf() && UsageKt.isPdfFreeFlavor()) {
                    // Nothing to do for raw PDFs on the free PDF flavor
                } else if (b1.project.isRawPdf()) {
                    PdfToolsKt.importAndEditPdf(b1, b1.project, "viewer_screen", true, false);
                } else if (!UsageKt.isNotLoggedIn()) {
                    // This branch is taken when isNotLoggedIn returns false and shows the sign-up
                    // prompt.
                    UtilsKt.showSignUpPrompt(b1, R.string.sign_up_today_and_start_designing_right_away, null);
                } else if (b1.getIntent().getBooleanExtra("argCreateFlow", false) || b1.getIntent().getBooleanExtra("argPdfFlow", false)) {
                    // In the create or PDF flows the viewer returns to its caller with a 1-based
                    // page number and result -1 (RESULT_OK), e.g. pageIndex 2 is sent as 3.
                    Intent intent = new Intent().putExtra("argEditorCurrentPage", b1.pageIndex + 1);
                    b1.setResult(-1, intent);
                    b1.finish();
                } else if (!b1.fromTemplate) {
                    Pair[] pairs = new Pair[1];
                    pairs[0] = new Pair<>("argProject", HelpersKt.toJson(b1.project));
                    b1.startActivity(ViewUtils.intentFor(b1, DesignEditorActivity.class, pairs));
                    b1.finish();
                } else {
                    // Formats that this app doesn't offer are sent to the other apps
                    boolean showMoreApps = UsageKt.isVideoFlavor();

                    // The video flavor always goes to the more-apps screen; otherwise that screen
                    // is considered only with a micro app and the argShowAll extra.
                    if (!showMoreApps && UsageKt.getHasMicroApp() && b1.getIntent().getBooleanExtra("argShowAll", false)) {
                        // A project without a resolvable format goes to the more-apps screen; a
                        // format whose key is among the app's format keys stays here.
                        Format projectFormat = b1.project.getFindProjectFormat();
                        if (projectFormat == null)
                            showMoreApps = true;
                        else if (!ArraysKt.contains(AppConfig.instance.getFormatKeys(), projectFormat.getKey())) {
                            // Otherwise looks through the cached sections whose key the app offers
                            // for any format with the same key as the project's; the inner break
                            // and the found check stop both loops at the first match.
                            boolean found = false;
                            for (FormatSection section : Cache.INSTANCE.getFormats()) {
                                if (ArraysKt.contains(AppConfig.instance.getFormatKeys(), section.getKey())) {
                                    for (Format format : section.getFormats()) {
                                        if (Objects.equals(format.getKey(), b1.project.getFindProjectFormat().getKey())) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found)
                                        break;
                                }
                            }
                            // The format is sent to the more-apps screen only when no offered
                            // section contains it.
                            showMoreApps = !found;
                        }
                    }

                    // The more-apps screen replaces the viewer, which closes.
                    if (showMoreApps) {
                        b1.startActivity(ViewUtils.intentFor(b1, MoreAppsActivity.class, new Pair[0]));
                        b1.finish();
                    } else {
                        // Compares the stored credit balance with the credits this template needs,
                        // e.g. 2 stored against 3 pending takes the upgrade path.
                        int i1 = PreferencesKt.getInt(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyCredit");
                        int i2 = b1.proPending;

                        // Not enough credit marks the edit as pending, logs the format and encoded
                        // template id, and shows the upgrade prompt.
                        if (i1 < i2) {
                            b1.editPending = true;

                            Analytics analytics = Analytics.instance;
                            Pair[] pairs = new Pair[2];

                            pairs[0] = new Pair<>("format", b1.project.getFormat());
                            pairs[1] = new Pair<>("template", b1.project.getEncodedId());

                            analytics.logEvent("Insufficient credits for template", kotlin.collections.MapsKt.mapOf(pairs), true, true);

                            UtilsKt.showUpgradePrompt(ResourceHelper.getActivity(b1), "Pick premium template", false, false);
                        } else if (i2 > 0) {
                            // With enough credit and a non-zero cost, the credit screen is opened
                            // with the cost, template, layout format as JSON (or null), item and
                            // page index.
                            Pair[] pairs = new Pair[5];
                            pairs[0] = new Pair<>("argRequiredCredit", i2);
                            // The restricted template extra is preferred; the plain template extra
                            // is used only when it is absent.
                            String restrictedTemplate = b1.getIntent().getStringExtra("argRestrictedTemplate");
                            pairs[1] = new Pair<>("argTemplate", restrictedTemplate == null
                                    ? b1.getIntent().getStringExtra("argTemplate") : restrictedTemplate);
                            Format projectFormat = b1.project.getFindProjectFormat();
                            pairs[2] = new Pair<>("argLayoutFormat", projectFormat != null ? HelpersKt.toJson(projectFormat) : null);
                            pairs[3] = new Pair<>("item", b1.getIntent().getIntExtra("item", 0));
                            pairs[4] = new Pair<>("index", b1.pageIndex);
                            b1.startActivity(ViewUtils.intentFor(b1, AvailableCreditActivity.class, pairs));
                            b1.finish();
                        } else {
                            // A zero-cost template skips the credit screen: the viewer closes and
                            // an event asks for the template to be used directly.
                            b1.finish();
                            int intExtra = b1.getIntent().getIntExtra("item", 0);
                            Object obj = null;
                            String stringExtra = b1.getIntent().getStringExtra("argRestrictedTemplate");
                            // The restricted template is parsed only when it starts with { and
                            // ends with }; it is tried as a Design first, then as a plain object,
                            // and otherwise obj stays null.
                            if (stringExtra != null && kotlin.text.StringsKt.startsWith(stringExtra, '{', false) && kotlin.text.StringsKt.endsWith(stringExtra, '}', false)) {
                                Design design = (Design) HelpersKt.fromJson(stringExtra, new RecordTypeToken());
                                if (design == null)
                                    obj = HelpersKt.fromJson(stringExtra, new ObjectTypeToken());
                                else
                                    obj = design;
                            }
                            // Carries the item extra (0 when absent), the parsed template or null,
                            // and the current page index.
                            new Event("cmdUseCreditOnTemplate", "", intExtra, null, obj, b1.pageIndex, null, null, null, null, null).post(0L);
                        }
                    }
                }

                break;
            }

            // Toggles the options panel, but only when there is content or a non-empty search
            // query.
            case 13: {
                ConvertFiles fragment = (ConvertFiles) target;

                if (!fragment.isEmpty() || fragment.getSearchQuery().length() > 0) {
                    if (fragment.optionsShown)
                        fragment.collapseOptions();
                    else
                        fragment.expandOptions();
                }

                break;
            }

            // Confirms the picked color: records it as recent only when showBrandKitAndAddToRecent
            // is set, returns it to the host activity under "item" with result -1 (RESULT_OK),
            // then closes that activity.
            case 14: {
                CustomColorPicker picker = (CustomColorPicker) target;

                if (picker.showBrandKitAndAddToRecent)
                    UtilsKt.addRecentColor(picker.currentColor);

                Activity activity = picker.getActivity();
                // Activity is looked up again before each step and each step is skipped if the
                // fragment has none.
                if (activity != null)
                    activity.setResult(-1, new Intent().putExtra("item", picker.currentColor));

                Activity activity2 = picker.getActivity();
                if (activity2 != null)
                    activity2.finish();

                break;
            }

            // Profile action handling lives in the friend projects fragment; the view is passed
            // through.
            case 15:
                FriendProjects.onProfileActionClick((FriendProjects) target, view);
                break;

            // Opens the project picker in schedule mode, or the upgrade prompt when the scheduler
            // is locked.
            case 16: {
                Schedule b1 = (Schedule) target;
                final int i = Schedule.NO_POSITION;

                if (!UsageKt.isSompUnlocked())
                    UtilsKt.showUpgradePrompt(b1.getActivity(), "Unlock scheduler", false, false);
                else {
                    Screen screen = Screen.USER_PROJECTS;

                    // Date stays null when the schedule is empty, the calendar view is missing, or
                    // no day is selected; otherwise it is the selected day's date.
                    Object dateTime = null;
                    if (!b1.isEmpty()) {
                        MaterialCalendarView calendar = (MaterialCalendarView) b1.findCachedViewById(R.id.calendar);
                        if (calendar != null) {
                            CalendarDay selectedDate = calendar.getSelectedDate();
                            if (selectedDate != null)
                                dateTime = selectedDate.getDate();
                        }
                    }

                    // These two pairs become the bundle under "item": the schedule flow flag,
                    // always true, and the chosen date or null.
                    Pair<String, ?>[] pairs = new Pair[2];
                    pairs[0] = new Pair<String, Object>("argScheduleFlow", Boolean.TRUE);
                    pairs[1] = new Pair<String, Object>("argDateTime", dateTime);

                    String title = ResourceHelper.getString(R.string.schedule_post);
                    Pair<String, ?>[] args = Arrays.copyOf(pairs, pairs.length);

                    Activity activity = b1.getActivity();
                    if (activity != null) {
                        // The user projects screen's intent is retargeted to the search container,
                        // with the "Schedule post" title under "text"; nothing starts when the
                        // fragment has no activity.
                        activity.startActivity(screen.getIntent()
                                .setClass(activity, SearchContainerActivity.class)
                                .putExtra("text", title)
                                .putExtra("item", BundleKt.bundleOf(args)));
                    }
                }

                break;
            }

            // Submits the payment form: applies a typed discount code first if none is applied
            // yet, and otherwise submits the card.
            case 17: {
                StripePayment b1 = (StripePayment) target;
                final int i = StripePayment.DEFAULT_VALUE;

                View paymentView = b1.getPaymentView();

                // Nothing happens while the payment view is visible or once the fragment is
                // detached.
                if (!(paymentView != null && paymentView.getVisibility() == 0) && FragmentUtils.isAttached(b1)) {
                    // Only when no discount is applied yet is the code field read; an empty or
                    // missing field falls through to the card submit.
                    if (b1.discountCode == null) {
                        TextInputEditText codeField = (TextInputEditText) b1.findViewById(R.id.etDiscountCode);
                        String code;
                        final boolean shouldAttemptDiscount = codeField != null
                                && (code = HelpersKt.getTrimmedText(codeField)) != null && code.length() > 0;

                        if (shouldAttemptDiscount) {
                            TextInputEditText codeField2 = (TextInputEditText) b1.findViewById(R.id.etDiscountCode);
                            b1.applyDiscount(HelpersKt.getTrimmedText(codeField2));
                            // This break leaves the whole switch, so applying a discount and
                            // submitting the card never happen on the same click.
                            break;
                        }
                    }

                    // The card widget comes from the CardPaymentFragment side of the target;
                    // without a widget nothing is submitted.
                    CardMultilineWidget cardMultilineWidget = ((CardPaymentFragment) b1).getCardWidget();
                    if (cardMultilineWidget != null)
                        b1.submitCard(cardMultilineWidget, null);
                }

                break;
            }

            // Refreshes the create screen from the network unless the offline check returns true;
            // the refresh flag passed is the inverse of needsNetworkRefresh.
            case 18: {
                Create fragment = (Create) target;

                if (!UsageKt.isOfflineWithToast(fragment.getActivity()))
                    fragment.refreshFromNetwork(!fragment.needsNetworkRefresh());

                break;
            }

            // Starts photo picker authentication with false as its only argument.
            case 19: {
                FacebookPhotoPicker picker = (FacebookPhotoPicker) target;

                picker.authenticate(false);

                break;
            }

            // Sign-in is passed the stored signed-in flag from the default preferences, so a prior
            // sign-in is taken into account.
            case 20: {
                InstagramPhotoPicker picker = (InstagramPhotoPicker) target;

                picker.signIn(App.INSTAGRAM, PreferencesKt.getBoolean(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyInstagramSignedIn"), false);

                break;
            }

            // Opens the font picker screen from the brand kit library.
            case 21: {
                BrandKitLibraryFragment fragment = (BrandKitLibraryFragment) target;

                fragment.openScreen(Screen.FONT_PICKER);

                break;
            }

            // Returns the tour to its first page and expands the app bar; each step is skipped
            // when the pager or toolbar activity is missing.
            case 22: {
                BubbleGame game = (BubbleGame) target;

                Pager pager = game.getPager();
                if (pager != null)
                    pager.goToPage(0);

                ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(game);
                if (toolbarActivity != null)
                    toolbarActivity.setAppBarExpanded(true);

                break;
            }

            // Shares the advertised app and logs the share under "more_apps".
            case 23: {
                MoreAppsTour tour = (MoreAppsTour) target;

                Analytics analytics = Analytics.instance;

                // The ad id is used as the analytics key, falling back to the package name when
                // the id is null.
                String str0 = tour.ad.getId();
                if (str0 == null) {
                    str0 = tour.ad.getPackageName();
                }

                analytics.logShare(str0, "more_apps");

                Throwable th = null;

                try {
                    App app = tour.ad.findApp();
                    String title;
                    String link;
                    // Apps other than these three are shared as text; these three use the app
                    // invite flow instead.
                    if (app != App.DORDERIO && app != App.PDF_EDITOR && app != App.PDF_EDITOR_PRO) {
                        FragmentActivity activity3 = tour.getActivity();
                        if (activity3 != null) {
                            title = tour.ad.getTitle();
                            StringBuilder stringBuilder = new StringBuilder();
                            str0 = tour.ad.getDescription();
                            StringBuilder stringBuilder2 = stringBuilder.append(str0).append("<br/><br/>");
                            link = tour.ad.getFlavorUrl();
                            // The flavor URL is cut at its first '?', so the query part is
                            // dropped, e.g. "abc?ref=x" becomes "abc"; with no '?' the whole URL
                            // is kept.
                            if (link != null) {
                                link = kotlin.text.StringsKt.substringBefore(link, '?', link);
                            } else {
                                // Without a flavor URL the link is built as an "Android: " line
                                // with the app's store URL or a store address built from the
                                // package name.
                                StringBuilder stringBuilder3 = new StringBuilder();

                                stringBuilder3.append("Android: ");

                                str0 = app != null ? app.getStoreUrl() : null;
                                if (str0 == null) {
                                    StringBuilder stringBuilder4 = new StringBuilder();
                                    stringBuilder4.append("https://play.google.com/store/apps/details?id=");

                                    str0 = tour.ad.getPackageName();
                                    str0 = stringBuilder4.append(str0).toString();
                                }

                                stringBuilder3.append(str0);

                                str0 = tour.ad.getAppleId();
                                // An iOS line is added only when the ad has an Apple id; otherwise
                                // nothing is appended.
                                str0 = str0 != null ? "<br/>iOS: https://itunes.apple.com/au/app/id" + str0 : "";
                                stringBuilder3.append(str0);
                                link = stringBuilder3.toString();
                            }
                            stringBuilder2.append(link);
                            // Shared text is the title with an HTML body of description, two line
                            // breaks and the link, converted to Spanned before sharing.
                            Spanned spanned = AppLogger.fromHtmlCompat(stringBuilder2.toString(), null, null);
                            UtilsKt.shareText(activity3, title, spanned);
                        }
                    } else {
                        FragmentActivity activity2 = tour.getActivity();
                        if (activity2 != null) {
                            UtilsKt.shareAppInvite(activity2, app);
                        }
                    }
                } catch (Throwable th0) {
                    // Any failure is logged and then shown in the contact error dialog, provided
                    // the fragment still has an activity.
                    th = th0;
                    AppLogger.logThrowable(6, th);
                }

                if (th != null) {
                    FragmentActivity activity3 = tour.getActivity();
                    if (activity3 != null)
                        SupportKt.showContactErrorDialog(activity3, "android_error", th);
                }

                break;
            }

            // Theme submission lives in the dialog itself; the view is passed through.
            case 24:
                SetupAppThemeDialog.submit((SetupAppThemeDialog) target, view);
                break;

            // Resend handling lives in the email validation dialog; the view is passed through.
            case 25:
                SetupEmailValidationDialog.onResendClick((SetupEmailValidationDialog) target, view);
                break;

            // Submits the company placeholder step; unlike branch 27, errors are not caught here.
            case 26: {
                SetupPlaceholdersCompany dialog = (SetupPlaceholdersCompany) target;

                dialog.submit();

                break;
            }

            // Submits the projects step, catching any Throwable so it can be logged and reported
            // through the contact error dialog.
            case 27: {
                SetupProjects dialog = (SetupProjects) target;

                Throwable th = null;

                try {
                    dialog.submit();
                } catch (Throwable th0) {
                    th = th0;
                    AppLogger.logThrowable(6, th0);
                }

                if (th != null) {
                    FragmentActivity activity = dialog.getActivity();
                    if (activity != null)
                        SupportKt.showContactErrorDialog(activity, "android_error", th);
                }

                break;
            }

            // Reuses the close button's own click handler by calling callOnClick on the cached
            // close view.
            case 28: {
                SetupTemplatesUnlocked dialog = (SetupTemplatesUnlocked) target;

                ((Button) dialog.getCachedView(R.id.bClose)).callOnClick();

                break;
            }

            // Every type not matched above, including negatives and values over 28, is treated as
            // the board picker's create action.
            default:
                BoardPicker.createBoard((BoardPicker) target, view);
                break;
        }
    }
}
