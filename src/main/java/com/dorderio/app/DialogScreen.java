/*
 * Maps each dialog screen constant to the fragment that displays it. create() switches on the
 * constant and returns a fresh fragment of the matching class, typed as DialogScreenFragment.
 * getName returns the constant's identifier and getOrder its declaration position, so renaming or
 * moving a constant changes what callers see. getDescription falls back to the default that the
 * Titled interface supplies.
 */
package com.dorderio.app;

import app.display.DialogProvider;
import app.display.Titled;
import app.onboarding.CreditRewardDialog;
import app.onboarding.PlaceholderBackgroundsSetup;
import app.onboarding.PlaceholderIconsSetup;
import app.onboarding.PlaceholderImagesSetup;
import app.onboarding.PlaceholderLogosSetup;
import app.onboarding.SetupEmailValidatedDialog;
import app.onboarding.SetupWelcomeDialog;
import app.callbacks2.ExportRawPdfDialog;
import app.callbacks2.ShareYourLoveDialog;
import app.picker.CreatePickerFragment;
import app.picker.FileOpenerFragment;
import app.picker.FilePickerFragment;
import app.picker.PaymentMethodPickerFragment;
import app.picker.PrintOptionPickerFragment;
import app.picker.ScheduledPostOptionsFragment;
import app.picker.VideoPartOptionsFragment;
import app.search.AddFormatDialog;
import app.search.CustomFormatDialog;
import app.ui2.CardPaymentFragment;
import app.ui2.DateTimePickerFragment;

import com.dorderio.app.fragments.ColorEditor;
import com.dorderio.app.fragments.create.ImageViewer;
import com.dorderio.app.fragments.tour.RateAppDialog;
import com.dorderio.app.fragments.tour.RateExperience;
import com.dorderio.app.fragments.tour.SetupAppThemeDialog;
import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.fragments.tour.SetupEmailValidationDialog;
import com.dorderio.app.fragments.tour.SetupFormats;
import com.dorderio.app.fragments.tour.SetupLead;
import com.dorderio.app.fragments.tour.SetupPlaceholdersColors;
import com.dorderio.app.fragments.tour.SetupPlaceholdersCompany;
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact;
import com.dorderio.app.fragments.tour.SetupPlaceholdersFonts;
import com.dorderio.app.fragments.tour.SetupProjects;
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked;
import com.dorderio.app.fragments.tour.SetupUserType;
import com.dorderio.app.widget.AddressPicker;
import com.dorderio.app.widget.BoardPicker;
import com.dorderio.app.widget.BusinessCategoryPicker;
import com.dorderio.app.widget.CountryPicker;
import com.dorderio.app.widget.FontSources;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.app.widget.LanguagePicker;
import com.dorderio.app.widget.ProjectOptions;
import com.dorderio.app.widget.ProjectPagesPicker;
import com.dorderio.app.widget.UnitFilterPicker;
import com.dorderio.app.widget.VideoOptions;
import com.dorderio.core.fragment.DialogScreenFragment;

import kotlin.NoWhenBranchMatchedException;

/**
 * The fragment class for each constant is chosen only inside create(), so a new constant also
 * needs a case there; without one, create() throws for that constant.
 */
public enum DialogScreen implements DialogProvider {
    /**
     * Declaration order matters because getOrder returns the ordinal: PROJECT_OPTIONS is 0 and
     * IMAGE_VIEWER is 46, and inserting a constant shifts the order of every constant after it.
     */
    PROJECT_OPTIONS,
    SCHEDULED_POST_OPTIONS,
    VIDEO_OPTIONS,
    VIDEO_PART_OPTIONS,
    DATE_TIME_PICKER,
    LANGUAGE_PICKER,
    COUNTRY_PICKER,
    BUSINESS_CATEGORY_PICKER,
    FONT_SOURCES,
    GOOGLE_FONT_PICKER,
    BOARD_PICKER,
    PROJECT_PAGES_PICKER,
    ADDRESS_PICKER,
    PRINT_OPTION_PICKER,
    UNIT_FILTER_PICKER,
    CREATE_PICKER,
    FILE_PICKER,
    FILE_OPENER,
    COLOR_EDITOR,
    PAYMENT_METHODS,
    CARD_PAYMENT,
    RATE_APP,
    RATE_EXPERIENCE,
    CREDIT_REWARD,
    SHARE_YOUR_LOVE,
    EXPORT_RAW_PDF,
    ADD_FORMAT,
    CUSTOM_FORMAT,
    /**
     * The onboarding steps are declared together, from SETUP_WELCOME (ordinal 28) to
     * SETUP_PLACEHOLDERS_CONTACT (ordinal 45), and their getOrder values follow this listing.
     */
    SETUP_WELCOME,
    SETUP_USER_TYPE,
    SETUP_PROJECTS,
    SETUP_BUSINESS,
    SETUP_LEAD,
    SETUP_FORMATS,
    SETUP_APP_THEME,
    SETUP_TEMPLATES_UNLOCKED,
    SETUP_EMAIL_VALIDATION,
    SETUP_EMAIL_VALIDATED,
    SETUP_PLACEHOLDERS_COMPANY,
    SETUP_PLACEHOLDERS_COLORS,
    SETUP_PLACEHOLDERS_FONTS,
    SETUP_PLACEHOLDERS_LOGOS,
    SETUP_PLACEHOLDERS_ICONS,
    SETUP_PLACEHOLDERS_IMAGES,
    SETUP_PLACEHOLDERS_BACKGROUNDS,
    SETUP_PLACEHOLDERS_CONTACT,
    IMAGE_VIEWER;

    /**
     * Builds a new fragment on every call, so two calls for the same constant give two separate
     * instances. Nothing is cached or shared between calls.
     */
    @Override
    public DialogScreenFragment create() {
        // There is one case per constant, 47 in all, and each returns directly, so no case falls
        // through into the next.
        switch (this) {
            case PROJECT_OPTIONS:
                return new ProjectOptions();
            case SCHEDULED_POST_OPTIONS:
                return new ScheduledPostOptionsFragment();
            case VIDEO_OPTIONS:
                return new VideoOptions();
            case VIDEO_PART_OPTIONS:
                return new VideoPartOptionsFragment();
            case DATE_TIME_PICKER:
                return new DateTimePickerFragment();
            case LANGUAGE_PICKER:
                return new LanguagePicker();
            case COUNTRY_PICKER:
                return new CountryPicker();
            case BUSINESS_CATEGORY_PICKER:
                return new BusinessCategoryPicker();
            case FONT_SOURCES:
                return new FontSources();
            case GOOGLE_FONT_PICKER:
                return new GoogleFontPicker();
            case BOARD_PICKER:
                return new BoardPicker();
            case PROJECT_PAGES_PICKER:
                return new ProjectPagesPicker();
            case ADDRESS_PICKER:
                return new AddressPicker();
            case PRINT_OPTION_PICKER:
                return new PrintOptionPickerFragment();
            case UNIT_FILTER_PICKER:
                return new UnitFilterPicker();
            case CREATE_PICKER:
                return new CreatePickerFragment();
            case FILE_PICKER:
                return new FilePickerFragment();
            case FILE_OPENER:
                return new FileOpenerFragment();
            case COLOR_EDITOR:
                return new ColorEditor();
            case PAYMENT_METHODS:
                return new PaymentMethodPickerFragment();
            case CARD_PAYMENT:
                return new CardPaymentFragment();
            case RATE_APP:
                return new RateAppDialog();
            case RATE_EXPERIENCE:
                return new RateExperience();
            case CREDIT_REWARD:
                return new CreditRewardDialog();
            case SHARE_YOUR_LOVE:
                return new ShareYourLoveDialog();
            // The cases for ADD_FORMAT and EXPORT_RAW_PDF are in a different order from their
            // declarations. Only the declaration order affects getOrder.
            case ADD_FORMAT:
                return new AddFormatDialog();
            case EXPORT_RAW_PDF:
                return new ExportRawPdfDialog();
            case CUSTOM_FORMAT:
                return new CustomFormatDialog();
            case SETUP_WELCOME:
                return new SetupWelcomeDialog();
            case SETUP_USER_TYPE:
                return new SetupUserType();
            case SETUP_PROJECTS:
                return new SetupProjects();
            case SETUP_BUSINESS:
                return new SetupBusiness();
            case SETUP_LEAD:
                return new SetupLead();
            case SETUP_FORMATS:
                return new SetupFormats();
            case SETUP_APP_THEME:
                return new SetupAppThemeDialog();
            case SETUP_TEMPLATES_UNLOCKED:
                return new SetupTemplatesUnlocked();
            case SETUP_EMAIL_VALIDATION:
                return new SetupEmailValidationDialog();
            case SETUP_EMAIL_VALIDATED:
                return new SetupEmailValidatedDialog();
            case SETUP_PLACEHOLDERS_COMPANY:
                return new SetupPlaceholdersCompany();
            case SETUP_PLACEHOLDERS_COLORS:
                return new SetupPlaceholdersColors();
            case SETUP_PLACEHOLDERS_FONTS:
                return new SetupPlaceholdersFonts();
            // The logos, icons, images and backgrounds placeholder steps map to classes from
            // app.onboarding, while the other placeholder steps use the tour package.
            case SETUP_PLACEHOLDERS_LOGOS:
                return new PlaceholderLogosSetup();
            case SETUP_PLACEHOLDERS_ICONS:
                return new PlaceholderIconsSetup();
            case SETUP_PLACEHOLDERS_IMAGES:
                return new PlaceholderImagesSetup();
            case SETUP_PLACEHOLDERS_BACKGROUNDS:
                return new PlaceholderBackgroundsSetup();
            case SETUP_PLACEHOLDERS_CONTACT:
                return new SetupPlaceholdersContact();
            case IMAGE_VIEWER:
                return new ImageViewer();
        }
        // Reached only by a constant that has no case above. The Java compiler does not treat a
        // switch statement on an enum as exhaustive, so this throw also stands in for the final
        // return the method would otherwise need.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Returns the declared identifier, for example "SETUP_LEAD", so renaming a constant changes
     * the name that callers receive.
     */
    @Override
    public String getName() {
        return name();
    }

    /**
     * Delegates to the default body that the Kotlin interface Titled exposes through its
     * DefaultImpls class, because Java implementers do not inherit that body automatically.
     */
    @Override
    public String getDescription() {
        return Titled.DefaultImpls.getDescription(this);
    }

    /**
     * Uses the declaration position; for example, DATE_TIME_PICKER gives 4.
     */
    @Override
    public int getOrder() {
        return ordinal();
    }
}
