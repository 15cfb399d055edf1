/*
 * Routes clicks for many unrelated screens through one listener. The int type picks a switch case,
 * and target is the object that case acts on, cast to the class that case expects. Most cases
 * null-check the target, then get the hosting activity and open a dialog or screen, post an Event,
 * or call a method on the target. When the activity is null they do nothing. If the stored
 * target's class differs from what the case expects, the cast throws ClassCastException. Any type
 * outside 0 to 28 falls to the default case, which expects a SetupUserType.
 */
package com.dorderio.app.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import app.callbacks2.AppConfig;
import app.core.AppLogger;
import app.core.FragmentUtils;
import app.display.ResourceHelper;
import kotlin.collections.CollectionsKt;
import app.onboarding.CreditRewardDialog;
import app.reflection.JavaHelpers;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.Screen;
import com.dorderio.app.fragments.create.FormatOrder;
import com.dorderio.app.fragments.create.ImageViewer;
import com.dorderio.app.fragments.create.SearchOptions;
import com.dorderio.app.fragments.create.ViewerOverview;
import com.dorderio.app.fragments.editor.ElementPicker;
import com.dorderio.app.fragments.editor.FontPicker;
import com.dorderio.app.fragments.editor.PullOutAnimations;
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment;
import com.dorderio.app.fragments.editor.PullOutTextEditor;
import com.dorderio.app.fragments.editor.VideoParts;
import com.dorderio.app.fragments.library.BrandAssets;
import com.dorderio.app.fragments.library.BrandKitColors;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.fragments.library.BrandKitElements;
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders;
import com.dorderio.app.fragments.library.BrandKitIcons;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.app.fragments.library.BrandKitVideos;
import com.dorderio.app.fragments.tour.MoreAppsTour;
import com.dorderio.app.fragments.tour.SetupEmailValidationDialog;
import com.dorderio.app.fragments.tour.SetupLead;
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact;
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked;
import com.dorderio.app.fragments.tour.SetupUserType;
import com.dorderio.app.model.CacheKt;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Incentive;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.EditTextWithOnBack;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.CheckBox;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class ViewClickDispatcher implements View.OnClickListener {
    /**
     * Picks the switch case. It is fixed at construction.
     */
    public final int type;
    /**
     * The host the chosen case acts on. Its runtime class must match that case's cast.
     */
    public final Object target;

    public ViewClickDispatcher(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = this.type;
        // Only the licensing case reads this. It stays null unless an export flow is set.
        String flowName = null;
        // Starts true and is cleared in the text-editor case when the field is missing or not
        // focused.
        boolean editTextFocused = true;
        switch (i) {
            case 0:
                CustomColorPicker colorPicker = (CustomColorPicker) this.target;
                Intrinsics.checkNotNullParameter(colorPicker, "this$0");
                ToolbarActivity activity = FragmentUtils.getToolbarActivity(colorPicker);
                if (activity != null) {
                    // Passes the picker's current color under the item key, so the editor opens on
                    // that color.
                    DialogScreenFragment dialog = DialogScreen.COLOR_EDITOR.create();
                    JavaHelpers.putArguments(dialog, kotlin.TuplesKt.to("item", colorPicker.currentColor));
                    activity.showDialog(dialog, false);
                    return;
                }
                return;
            case 1:
                ExportOptions exportOptions = (ExportOptions) this.target;
                Intrinsics.checkNotNullParameter(exportOptions, "this$0");
                // Copies the project's pages into a new mutable list, so later edits to
                // selectedPages do not touch the project's own collection.
                List pages = kotlin.collections.CollectionsKt.toMutableList(CollectionsKt.toList(exportOptions.getProject().getPages()));
                exportOptions.selectedPages = pages;
                Activity activity2 = FragmentUtils.getToolbarActivity(exportOptions);
                // The selection is stored before posting. The event carries the activity hash (0
                // when detached) and the fragment hash as an Integer. The list reloads after the
                // event is posted.
                new Event("cmdPagesSelected", "", activity2 != null ? activity2.hashCode() : 0, null, pages, Integer.valueOf(exportOptions.hashCode()), null, null, null, null, null).post(0L);
                exportOptions.reloadItems(null);
                return;
            case 2:
                Placeholders placeholders = (Placeholders) this.target;
                Intrinsics.checkNotNullParameter(placeholders, "this$0");
                Incentive incentive = Incentive.Companion.findNext();
                // When the next incentive is SETUP, it runs against the activity. Any other
                // result, including null, opens the first configured flag screen instead.
                if (incentive == Incentive.SETUP) {
                    ToolbarActivity activity3 = FragmentUtils.getToolbarActivity(placeholders);
                    if (activity3 != null) {
                        incentive.onExecute(activity3, 0, false);
                        return;
                    }
                    return;
                }
                ToolbarActivity activity4 = FragmentUtils.getToolbarActivity(placeholders);
                if (activity4 != null) {
                    // first() throws NoSuchElementException when the flag list is empty.
                    activity4.showScreen(kotlin.collections.CollectionsKt.first(AppConfig.INSTANCE.getFlags()), true);
                    return;
                }
                return;
            case 3:
                ProjectFolders projectFolders = (ProjectFolders) this.target;
                Intrinsics.checkNotNullParameter(projectFolders, "this$0");
                String it = projectFolders.getDefaultCacheKey();
                // The folder id and cache key are read when the dialog opens and are bound into
                // the callback that receives the entered name.
                AppCompatDialogsKt.showEditTextDialogForFragment(projectFolders, R.string.add_new_folder, R.string.name, null, null, 8192, null, projectFolders.onNewFolderName(projectFolders.getFolderId(), it));
                return;
            case 4:
                StripePayment stripePayment = (StripePayment) this.target;
                int defaultValue = StripePayment.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(stripePayment, "this$0");
                Object it2 = stripePayment.findViewById(R.id.etDiscountCode);
                Intrinsics.checkNotNullExpressionValue(it2, "etDiscountCode");
                // Trims the code field's text before applying it, so leading and trailing spaces
                // never reach applyDiscount.
                stripePayment.applyDiscount(HelpersKt.getTrimmedText((TextInputEditText) it2));
                return;
            case 5:
                UserProjects userProjects = (UserProjects) this.target;
                Intrinsics.checkNotNullParameter(userProjects, "this$0");
                // Editions that are neither PDF nor video post the CREATE drawer item on the event
                // bus and open no dialog.
                boolean openCreateDrawer = !UsageKt.isPdfOrDorderioEdition() && !UsageKt.isVideoOrDorderioEdition();
                if (openCreateDrawer) {
                    EventBus.getDefault().post(DrawerItem.CREATE);
                    return;
                }
                // In the free PDF flavor, an empty PDF list goes straight to the file picker.
                if (userProjects.getScreen() == Screen.USER_PDFS && userProjects.isEmpty() && UsageKt.isPdfFreeFlavor()) {
                    userProjects.pickPdfFile();
                    return;
                }
                ToolbarActivity activity5 = FragmentUtils.getToolbarActivity(userProjects);
                if (activity5 != null) {
                    // The video flavor gets the part options dialog and every other flavor gets
                    // the create picker. The fragment's hash is set as the requester id.
                    DialogScreen dialogScreen = UsageKt.isVideoFlavor() ? DialogScreen.VIDEO_PART_OPTIONS : DialogScreen.CREATE_PICKER;
                    DialogScreenFragment dialog2 = dialogScreen.create();
                    FragmentUtils.setRequesterId(dialog2, (long) userProjects.hashCode());
                    activity5.showDialog(dialog2, false);
                    return;
                }
                return;
            case 6:
                FormatOrder formatOrder = (FormatOrder) this.target;
                Intrinsics.checkNotNullParameter(formatOrder, "this$0");
                ToolbarActivity activity6 = FragmentUtils.getToolbarActivity(formatOrder);
                if (activity6 != null) {
                    // Opens the unit filter picker, or does nothing when detached.
                    activity6.showScreen(DialogScreen.UNIT_FILTER_PICKER, true);
                    return;
                }
                return;
            case 7:
                ImageViewer imageViewer = (ImageViewer) this.target;
                Intrinsics.checkNotNullParameter(imageViewer, "this$0");
                imageViewer.dismiss();
                return;
            case 8:
                ViewerOverview viewerOverview = (ViewerOverview) this.target;
                Intrinsics.checkNotNullParameter(viewerOverview, "this$0");
                FragmentActivity activity7 = viewerOverview.getActivity();
                Pager pager = activity7 instanceof Pager ? (Pager) activity7 : null;
                if (pager != null) {
                    Intrinsics.checkNotNullExpressionValue(view, "it");
                    return;
                }
                return;
            case 9:
                ElementPicker elementPicker = (ElementPicker) this.target;
                Intrinsics.checkNotNullParameter(elementPicker, "this$0");
                ((SearchOptions) elementPicker).showOptions();
                return;
            case 10:
                FontPicker fontPicker = (FontPicker) this.target;
                Intrinsics.checkNotNullParameter(fontPicker, "this$0");
                ToolbarActivity activity8 = FragmentUtils.getToolbarActivity(fontPicker);
                if (activity8 != null) {
                    DialogScreenFragment dialog3 = DialogScreen.FONT_SOURCES.create();
                    Pair[] pairArr = new Pair[1];
                    BrandKitContext brandKitContext = fontPicker.getBrandKitContext();
                    // A null brand kit context is sent as ordinal 0, the same value the first
                    // constant has.
                    Integer contextOrdinal = brandKitContext != null ? brandKitContext.ordinal() : 0;
                    pairArr[0] = kotlin.TuplesKt.to("argBrandKitContext", contextOrdinal);
                    JavaHelpers.putArguments(dialog3, pairArr);
                    activity8.showDialog(dialog3, false);
                    return;
                }
                return;
            case 11:
                PullOutAnimations pullOutAnimations = (PullOutAnimations) this.target;
                Intrinsics.checkNotNullParameter(pullOutAnimations, "this$0");
                ConstraintLayout constraintLayout = (ConstraintLayout) pullOutAnimations.findCachedView(R.id.clDuration);
                // Runs only when the duration panel exists and is not VISIBLE, so tapping again
                // while it is shown changes nothing.
                if ((constraintLayout == null || constraintLayout.getVisibility() == 0) ? false : true) {
                    // The duration button gets the toolbar accent color and the animations button
                    // gets the primary icon color, which marks duration as the active tab.
                    int videoPickerToolbarHighlightColor = ResourceHelper.getToolbarAccentColor(((Button) pullOutAnimations.findCachedView(R.id.bDuration)).getContext());
                    int videoPickerToolbarIconColor = ResourceHelper.getPrimaryIconColor(((Button) pullOutAnimations.findCachedView(R.id.bAnimations)).getContext());
                    Button bAnimations = (Button) pullOutAnimations.findCachedView(R.id.bAnimations);
                    Intrinsics.checkNotNullExpressionValue(bAnimations, "bAnimations");
                    bAnimations.setTextColor(videoPickerToolbarIconColor);
                    ((Button) pullOutAnimations.findCachedView(R.id.bAnimations)).setIconTint(ColorStateList.valueOf(videoPickerToolbarIconColor));
                    Button bDuration = (Button) pullOutAnimations.findCachedView(R.id.bDuration);
                    Intrinsics.checkNotNullExpressionValue(bDuration, "bDuration");
                    bDuration.setTextColor(videoPickerToolbarHighlightColor);
                    ((Button) pullOutAnimations.findCachedView(R.id.bDuration)).setIconTint(ColorStateList.valueOf(videoPickerToolbarHighlightColor));
                    // Hides the animation content before showing the duration panel (8 is GONE, 0
                    // is VISIBLE).
                    pullOutAnimations.getContentView().setVisibility(8);
                    ConstraintLayout clDuration = (ConstraintLayout) pullOutAnimations.findCachedView(R.id.clDuration);
                    Intrinsics.checkNotNullExpressionValue(clDuration, "clDuration");
                    clDuration.setVisibility(0);
                    CheckBox cbApplyToAll = (CheckBox) pullOutAnimations.findCachedView(R.id.cbApplyToAll);
                    Intrinsics.checkNotNullExpressionValue(cbApplyToAll, "cbApplyToAll");
                    cbApplyToAll.setText(R.string.apply_same_duration__to_all_pages);
                    CheckBox applyToAllBox = (CheckBox) pullOutAnimations.findCachedView(R.id.cbApplyToAll);
                    Project project = pullOutAnimations.project;
                    // project is a late-initialized field, so reading it before it is set throws
                    // instead of returning null.
                    if (project == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("project");
                        throw null;
                    }
                    applyToAllBox.setChecked(project.getApplyDurationAllPagesValue());
                    // Called after the visibility changes so the pull-out is resized for the
                    // duration panel.
                    pullOutAnimations.updateHeight();
                    return;
                }
                return;
            case 12:
                PullOutMediaLicensePayment pullOutPayment = (PullOutMediaLicensePayment) this.target;
                int defaultArg = PullOutMediaLicensePayment.DEFAULT_ARG;
                Intrinsics.checkNotNullParameter(pullOutPayment, "this$0");
                // The picker is hidden before the proceed event is posted.
                new Event("cmdHidePullOutPicker").post(0L);
                ExportFlow exportFlow = pullOutPayment.exportFlow;
                if (exportFlow != null) {
                    flowName = exportFlow.name();
                }
                Boolean bool = pullOutPayment.exitFlow;
                // The event string is the export flow's enum name, or an empty string when no flow
                // is set. exitFlow goes in the tenth argument and may be null.
                new Event("cmdProceedUnlicensed", flowName != null ? flowName : "", 0, null, null, null, null, null, null, bool, null).post(0L);
                return;
            case 13:
                PullOutTextEditor textEditor = (PullOutTextEditor) this.target;
                Intrinsics.checkNotNullParameter(textEditor, "this$0");
                AppLogger.logInfo("Editor: HideKeyboard tapped");
                EditTextWithOnBack editText = (EditTextWithOnBack) textEditor.findCachedView(R.id.editText);
                // Clears editTextFocused when the field is absent or has no focus.
                if (!((editText == null || !editText.hasFocus()) ? false : true)) {
                    editTextFocused = false;
                }
                // Works in two steps: a tap while typing only clears focus, and the next tap, with
                // no field focused, dismisses the editor.
                if (editTextFocused) {
                    EditText editText2 = (EditTextWithOnBack) textEditor.findCachedView(R.id.editText);
                    if (editText2 != null) {
                        editText2.clearFocus();
                        return;
                    }
                    return;
                }
                textEditor.dismiss();
                return;
            case 14:
                VideoParts videoParts = (VideoParts) this.target;
                Intrinsics.checkNotNullParameter(videoParts, "this$0");
                // Reset before opening the options dialog, which is told it is editing through
                // argEditing.
                videoParts.editing = false;
                ToolbarActivity activity9 = FragmentUtils.getToolbarActivity(videoParts);
                if (activity9 != null) {
                    DialogScreenFragment dialog4 = DialogScreen.VIDEO_PART_OPTIONS.create();
                    JavaHelpers.putArguments(dialog4, kotlin.TuplesKt.to("argEditing", Boolean.TRUE));
                    // The fragment's hash becomes the requester id of the dialog.
                    FragmentUtils.setRequesterId(dialog4, (long) videoParts.hashCode());
                    activity9.showDialog(dialog4, false);
                    return;
                }
                return;
            case 15:
                BrandAssets.onManageClick((BrandAssets) this.target, view);
                return;
            case 16:
                BrandKitColors brandKitColors = (BrandKitColors) this.target;
                Intrinsics.checkNotNullParameter(brandKitColors, "this$0");
                // Nothing happens when the access check returns false.
                if (brandKitColors.checkBrandKitAccess(false, "Brand Kit Palettes")) {
                    // When palettes are cached for this context, a palette is added at once.
                    // Otherwise the request is kept in pendingAddPalette.
                    if (CacheKt.getBrandKitPalettes(brandKitColors.getBrandKitContext()) != null) {
                        brandKitColors.addPalette();
                        return;
                    } else if (brandKitColors.isSignInFlowStarted()) {
                        brandKitColors.pendingAddPalette = true;
                        brandKitColors.startLoading();
                        return;
                    } else {
                        brandKitColors.pendingAddPalette = true;
                        return;
                    }
                } else {
                    return;
                }
            case 17:
                BrandKitElements brandKitElements = (BrandKitElements) this.target;
                Intrinsics.checkNotNullParameter(brandKitElements, "this$0");
                // All three add cases (elements, icons, texts) pass the same "ADD" action with the
                // fragment's own asset type.
                brandKitElements.launchAddFlow("ADD", brandKitElements.getAssetType());
                return;
            case 18:
                BrandKitElementsWithPlaceholders.FieldsViewHolder fieldsHolder = (BrandKitElementsWithPlaceholders.FieldsViewHolder) this.target;
                Intrinsics.checkNotNullParameter(fieldsHolder, "this$0");
                // Collapses the fields section. The next case does the same for placeholders.
                fieldsHolder.setExpanded(false);
                return;
            case 19:
                BrandKitElementsWithPlaceholders.PlaceholdersViewHolder placeholdersHolder = (BrandKitElementsWithPlaceholders.PlaceholdersViewHolder) this.target;
                Intrinsics.checkNotNullParameter(placeholdersHolder, "this$0");
                placeholdersHolder.setExpanded(false);
                return;
            case 20:
                BrandKitIcons brandKitIcons = (BrandKitIcons) this.target;
                Intrinsics.checkNotNullParameter(brandKitIcons, "this$0");
                brandKitIcons.launchAddFlow("ADD", brandKitIcons.getAssetType());
                return;
            case 21:
                BrandKitTexts brandKitTexts = (BrandKitTexts) this.target;
                Intrinsics.checkNotNullParameter(brandKitTexts, "this$0");
                brandKitTexts.launchAddFlow("ADD", brandKitTexts.getAssetType());
                return;
            case 22:
                BrandKitVideos brandKitVideos = (BrandKitVideos) this.target;
                Intrinsics.checkNotNullParameter(brandKitVideos, "this$0");
                FragmentActivity activity10 = brandKitVideos.getActivity();
                if (activity10 != null) {
                    App app = App.DORDERIO_PRO;
                    // Opens DORDERIO_PRO when it is installed, otherwise DORDERIO. The redirect
                    // path carries whether the brand kit context is a company.
                    UtilsKt.openAppOrUrl(activity10, !app.isInstalledFor(brandKitVideos) ? App.DORDERIO : app, HelpersKt.toLowerCaseName(RedirectTarget.ADD_VIDEO) + "?company=" + brandKitVideos.getBrandKitContext().isCompany(), false);
                    return;
                }
                return;
            case 23:
                CreditRewardDialog creditDialog = (CreditRewardDialog) this.target;
                int dialogRequestCode = CreditRewardDialog.requestCode;
                Intrinsics.checkNotNullParameter(creditDialog, "this$0");
                creditDialog.dismiss();
                return;
            case 24:
                MoreAppsTour moreAppsTour = (MoreAppsTour) this.target;
                Intrinsics.checkNotNullParameter(moreAppsTour, "this$0");
                FragmentActivity activity11 = moreAppsTour.getActivity();
                if (activity11 != null) {
                    // Sends the user to the store page for the DORDERIO package. Nothing happens
                    // when detached.
                    UtilsKt.openAppInStore(activity11, App.DORDERIO.getPackageName());
                    return;
                }
                return;
            case 25:
                SetupEmailValidationDialog validationDialog = (SetupEmailValidationDialog) this.target;
                Intrinsics.checkNotNullParameter(validationDialog, "this$0");
                ToolbarActivity activity12 = FragmentUtils.getToolbarActivity(validationDialog);
                if (activity12 != null) {
                    // Resends the validation email with a null string argument, or does nothing
                    // when detached.
                    UtilsKt.resendValidationEmail(activity12, (String) null);
                    return;
                }
                return;
            case 26:
                SetupLead setupLead = (SetupLead) this.target;
                Intrinsics.checkNotNullParameter(setupLead, "this$0");
                setupLead.validateAndSubmit();
                return;
            case 27:
                SetupPlaceholdersContact setupContact = (SetupPlaceholdersContact) this.target;
                Intrinsics.checkNotNullParameter(setupContact, "this$0");
                setupContact.submit();
                return;
            case 28:
                // Delegates to SetupTemplatesUnlocked with the clicked view.
                SetupTemplatesUnlocked.retryFetchCredit((SetupTemplatesUnlocked) this.target, view);
                return;
            default:
                // Catches every type not listed above, including negatives and values above 28.
                // The target must be a SetupUserType.
                SetupUserType.submitUserType((SetupUserType) this.target, view);
                return;
        }
    }
}
