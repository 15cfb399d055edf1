/*
 * Maps each screen of the app to a constant whose position, name and display name identify it, and
 * builds that screen's fragment on demand. getIntent stores the constant's ordinal (via getOrder)
 * under the "extra_screen" extra, so turning an intent back into a screen depends on the
 * declaration order below. create() picks a fragment class per constant, applies per-screen
 * arguments or build-flavor choices, then runs every result through FragmentUtils.initFragment.
 * getDescription, readableName and getTestKey all start from ScreenNames.toDisplayName, each
 * adding one more transformation to the previous result.
 */
package com.dorderio.app;

import android.content.Intent;

import com.dorderio.app.activity.main.IntroTour;
import com.dorderio.app.fragments.ConvertFiles;
import com.dorderio.app.fragments.CustomColorPicker;
import com.dorderio.app.fragments.ExploreProjects;
import com.dorderio.app.fragments.ExportOptions;
import com.dorderio.app.fragments.ExportOverview;
import com.dorderio.app.fragments.FriendProjects;
import com.dorderio.app.fragments.FriendsProjects;
import com.dorderio.app.fragments.GeneratedTemplates;
import com.dorderio.app.fragments.GridTemplates;
import com.dorderio.app.fragments.ImportPdf;
import com.dorderio.app.fragments.Placeholders;
import com.dorderio.app.fragments.ProjectFolders;
import com.dorderio.app.fragments.Schedule;
import com.dorderio.app.fragments.Templates;
import com.dorderio.app.fragments.UserProjects;
import com.dorderio.app.fragments.create.Create;
import com.dorderio.app.fragments.create.FacebookAlbumPicker;
import com.dorderio.app.fragments.create.FacebookPhotoPicker;
import com.dorderio.app.fragments.create.FormatOrder;
import com.dorderio.app.fragments.create.Formats;
import com.dorderio.app.fragments.create.InstagramPhotoPicker;
import com.dorderio.app.fragments.create.MediaSourcePicker;
import com.dorderio.app.fragments.create.OnlinePhotoPicker;
import com.dorderio.app.fragments.create.PlatformPhotoPicker;
import com.dorderio.app.fragments.create.ViewerOverview;
import com.dorderio.app.fragments.create.ViewerPage;
import com.dorderio.app.fragments.editor.BackgroundPicker;
import com.dorderio.app.fragments.editor.DeviceAudioPicker;
import com.dorderio.app.fragments.editor.DevicePhotoPicker;
import com.dorderio.app.fragments.editor.DeviceVideoPicker;
import com.dorderio.app.fragments.editor.FontPicker;
import com.dorderio.app.fragments.editor.FormatSelection;
import com.dorderio.app.fragments.editor.Layers;
import com.dorderio.app.fragments.editor.OnlineElementPicker;
import com.dorderio.app.fragments.editor.PageOrder;
import com.dorderio.app.fragments.editor.PullOutAnimations;
import com.dorderio.app.fragments.editor.PullOutColorPicker;
import com.dorderio.app.fragments.editor.PullOutFontPicker;
import com.dorderio.app.fragments.editor.PullOutHistory;
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment;
import com.dorderio.app.fragments.editor.PullOutPrintBleed;
import com.dorderio.app.fragments.editor.PullOutPrintImages;
import com.dorderio.app.fragments.editor.PullOutPrintProof;
import com.dorderio.app.fragments.editor.PullOutTextEditor;
import com.dorderio.app.fragments.editor.RestrictedPicker;
import com.dorderio.app.fragments.editor.ShapePicker;
import com.dorderio.app.fragments.editor.SimpleEditor;
import com.dorderio.app.fragments.editor.StickerPicker;
import com.dorderio.app.fragments.library.BrandAssets;
import com.dorderio.app.fragments.library.BrandKit;
import com.dorderio.app.fragments.library.BrandKitColors;
import com.dorderio.app.fragments.library.BrandKitFields;
import com.dorderio.app.fragments.library.BrandKitFolders;
import com.dorderio.app.fragments.library.BrandKitIcons;
import com.dorderio.app.fragments.library.BrandKitImages;
import com.dorderio.app.fragments.library.BrandKitLogos;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.app.fragments.library.BrandKitVideos;
import com.dorderio.app.fragments.tour.BrandKitCompanyCategory;
import com.dorderio.app.fragments.tour.BrandKitCompanyDetails;
import com.dorderio.app.fragments.tour.BubbleGame;
import com.dorderio.app.fragments.tour.FormatSetupPage;
import com.dorderio.app.fragments.tour.MoreAppsTour;
import com.dorderio.app.fragments.tour.SetupScreenBusiness;
import com.dorderio.app.fragments.tour.SetupScreenEmployees;
import com.dorderio.app.fragments.tour.SetupScreenProjects;
import com.dorderio.app.fragments.tour.SetupScreenUserType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.widget.NetworkPicker;
import com.dorderio.app.widget.ScheduledTimes;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;

import app.display.ScreenProvider;
import com.dorderio.core.base.ScreenNames;
import app.core.FragmentUtils;
import app.reflection.JavaHelpers;
import app.ui.UpgradeTourPage;
import app.ui2.BlankFragment;
import app.ui2.ColorsFragment;
import app.ui2.CommunityFragment;
import app.ui2.OAuthFragment;
import app.ui2.OpenSourceLicensesFragment;
import app.ui2.PdfProjectsFragment;
import app.ui2.QuickBooksFragment;
import app.ui2.UpgradeCarouselFragment;
import app.ui2.UserVideosFragment;
import app.ui2.WebPageFragment;
import app.search.VideoTransitionPicker;
import app.editor.AudioPartsFragment;
import app.editor.AudioPickerFragment;
import app.editor.ElementPickerFragment;
import app.editor.PullOutPhotoPicker;
import app.editor.PullOutPageOrderFragment;
import app.editor.TextBannerPicker;
import app.editor.TextPickerFragment;
import app.editor.VideoPartsFragment;
import app.editor.VideoPartsGridFragment;
import app.editor.VideoPickerPage;
import app.listeners2.MediaPickerPagerFragment;
import app.onboarding.AppReviewTourPage;
import app.onboarding.BrandKitLibraryFragment;
import app.onboarding.BrandKitWelcomeFragment;
import app.onboarding.PdfTourPage;
import app.picker.BusinessLogosFragment;
import text.search.StringUtils;

import kotlin.NoWhenBranchMatchedException;

/**
 * The ScreenProvider members are all answered from the constant itself: name() for getName,
 * ordinal() for getOrder, and a switch over this for create(). Adding a constant therefore needs a
 * matching case in create(), or that method throws for it.
 */
public enum Screen implements ScreenProvider {
  /**
   * Declaration order is data: each constant's ordinal is what getOrder returns and what getIntent
   * writes into intents. IMPORT_PDF is 0, CONVERT is 1, and inserting or moving a constant shifts
   * every later ordinal, so an intent built before the change would resolve to a different screen.
   */
  IMPORT_PDF,
  CONVERT,
  /**
   * Unlike most constants, this one does not map to a fixed class: create() returns
   * PdfProjectsFragment when UsageKt.isPdfFlavor() is true, and UserProjects otherwise.
   */
  USER_PROJECTS,
  CREATE,
  IMAGES,
  COMMUNITY,
  BRAND_ASSETS,
  QUICK_BOOKS,
  /**
   * Shares the Create fragment class with CREATE; create() tells the two apart only by the
   * argShowAll argument it attaches here.
   */
  MORE,
  BUBBLE_GAME,
  TOUR_INTRO,
  TOUR_PDF,
  TOUR_APP_REVIEW,
  TOUR_MORE_APPS,
  TOUR_UPGRADE,
  UPGRADE_CAROUSEL,
  BUSINESS_LOGOS,
  FORMAT_SETUP_PAGE,
  BRAND_KIT_WELCOME,
  BRAND_KIT_CATEGORY,
  BRAND_KIT_DETAILS,
  BRAND_KIT_LIBRARY,
  SETUP_USER_TYPE,
  SETUP_PROJECTS,
  SETUP_BUSINESS,
  SETUP_EMPLOYEES,
  VIEWER_OVERVIEW,
  VIEWER_PAGE,
  PLACEHOLDERS,
  /**
   * Always yields PdfProjectsFragment, the same class USER_PROJECTS yields in the PDF flavor, so
   * the two screens can show the same fragment type.
   */
  USER_PDFS,
  USER_VIDEOS,
  FORMATS,
  TEMPLATES,
  GRID_TEMPLATES,
  GENERATED_TEMPLATES,
  FORMAT_SELECTION,
  EXPORT_OVERVIEW,
  EXPORT_OPTIONS,
  SCHEDULE,
  EXPLORE_PROJECTS,
  FRIENDS_PROJECTS,
  FRIEND_PROJECTS,
  PROJECT_FOLDERS,
  WEB,
  BLANK,
  FORMAT_ORDER,
  DEVICE_AUDIO_PICKER,
  DEVICE_VIDEO_PICKER,
  DEVICE_PHOTO_PICKER,
  ONLINE_PHOTO_PICKER,
  MEDIA_SOURCE_PICKER,
  PLATFORM_PHOTO_PICKER,
  INSTAGRAM_PHOTO_PICKER,
  FACEBOOK_PHOTO_PICKER,
  FACEBOOK_ALBUM_PICKER,
  BRAND_KIT,
  BRAND_KIT_COLORS,
  BRAND_KIT_IMAGES,
  BRAND_KIT_LOGOS,
  BRAND_KIT_ICONS,
  BRAND_KIT_VIDEOS,
  BRAND_KIT_TEXTS,
  BRAND_KIT_FIELDS,
  BRAND_KIT_FOLDERS,
  COLORS,
  CUSTOM_COLOR_PICKER,
  SIMPLE_EDITOR,
  LAYERS,
  BACKGROUND_PICKER,
  FONT_PICKER,
  RESTRICTED_PICKER,
  SHAPE_PICKER,
  STICKER_PICKER,
  ONLINE_ELEMENT_PICKER,
  TEXT_BANNER_PICKER,
  PULL_OUT_PHOTO_PICKER,
  PULL_OUT_VIDEO_PICKER,
  PULL_OUT_TEXT_PICKER,
  PULL_OUT_TEXT_EDITOR,
  PULL_OUT_FONT_PICKER,
  PULL_OUT_COLOR_PICKER,
  PULL_OUT_ELEMENT_PICKER,
  PULL_OUT_HISTORY,
  PULL_OUT_AUDIO_MANAGER,
  AUDIO_PARTS,
  VIDEO_PART_ORDER,
  PULL_OUT_PART_ORDER,
  PULL_OUT_PAGE_ORDER,
  PAGE_ORDER,
  PULL_OUT_ANIMATIONS,
  PULL_OUT_PRINT_IMAGES,
  PULL_OUT_PRINT_BLEED,
  PULL_OUT_PRINT_PROOF,
  PULL_OUT_MEDIA_LICENSE_PAYMENT,
  NETWORK_PICKER,
  SCHEDULED_TIMES,
  OAUTH2,
  VIDEO_TRANSITION_PICKER,
  /**
   * Last constant, ordinal 98, since the 99 constants are numbered from 0 in declaration order.
   */
  OPEN_SOURCE_LICENSES;

  @Override
  public Intent getIntent() {
    // The intent gets only this extra, with no component or action, so the caller must set the
    // target before starting it. The value is the int ordinal, not the name, so the reading side
    // must map it back by position.
    Intent intent = new Intent().putExtra("extra_screen", getOrder());
    return intent
      ;
  }

  @Override
  public ScreenFragment create() {
    // Each call builds a new fragment instance; nothing is cached, so two calls on the same
    // constant give two separate fragments.
    com.dorderio.core.fragment.ScreenFragment fragment;
    switch (this) {
      case CUSTOM_COLOR_PICKER:
        fragment = new com.dorderio.app.fragments.CustomColorPicker();
        break;
      case USER_PROJECTS:
        // Decided again on each create() call, so the class chosen follows whatever isPdfFlavor()
        // reports at that moment.
        if (UsageKt.isPdfFlavor()) {
          fragment = new PdfProjectsFragment();
          break;
        }
        fragment = new com.dorderio.app.fragments.UserProjects();
        break;
      case MORE:
        fragment = new Create();

        // The argument is attached right after construction and before initFragment runs at the
        // end of the method. This order lets the initialization see argShowAll already set on the
        // fragment's arguments. CREATE builds the same class without this pair.
        JavaHelpers.withArgs(fragment, new kotlin.Pair[] {new kotlin.Pair("argShowAll", Boolean.TRUE)});

        break;
      case QUICK_BOOKS:
        fragment = new QuickBooksFragment();
        break;
      case BACKGROUND_PICKER:
        fragment = new com.dorderio.app.fragments.editor.BackgroundPicker();
        break;
      case TOUR_MORE_APPS:
        fragment = new MoreAppsTour();
        break;
      case FONT_PICKER:
        fragment = new com.dorderio.app.fragments.editor.FontPicker();
        break;
      case PLACEHOLDERS:
        fragment = new com.dorderio.app.fragments.Placeholders();
        break;
      case GRID_TEMPLATES:
        fragment = new com.dorderio.app.fragments.GridTemplates();
        break;
      case PULL_OUT_VIDEO_PICKER:
        fragment = new VideoPickerPage();
        break;
      case GENERATED_TEMPLATES:
        fragment = new com.dorderio.app.fragments.GeneratedTemplates();
        break;
      case COMMUNITY:
        fragment = new CommunityFragment();
        break;
      case TEMPLATES:
        fragment = new com.dorderio.app.fragments.Templates();
        break;
      case FRIENDS_PROJECTS:
        fragment = new com.dorderio.app.fragments.FriendsProjects();
        break;
      case PULL_OUT_PART_ORDER:
        fragment = new VideoPartsGridFragment();
        break;
      case USER_PDFS:
        fragment = new PdfProjectsFragment();
        break;
      case VIDEO_TRANSITION_PICKER:
        fragment = new VideoTransitionPicker();
        break;
      case PLATFORM_PHOTO_PICKER:
        fragment = new com.dorderio.app.fragments.create.PlatformPhotoPicker();
        break;
      case FORMAT_SETUP_PAGE:
        fragment = new FormatSetupPage();
        break;
      case PAGE_ORDER:
        fragment = new com.dorderio.app.fragments.editor.PageOrder();
        break;
      case SIMPLE_EDITOR:
        fragment = new com.dorderio.app.fragments.editor.SimpleEditor();
        break;
      case WEB:
        fragment = new WebPageFragment();
        break;
      case MEDIA_SOURCE_PICKER:
        fragment = new com.dorderio.app.fragments.create.MediaSourcePicker();
        break;
      case PULL_OUT_AUDIO_MANAGER:
        fragment = new AudioPickerFragment();
        break;
      case INSTAGRAM_PHOTO_PICKER:
        fragment = new com.dorderio.app.fragments.create.InstagramPhotoPicker();
        break;
      case PULL_OUT_TEXT_PICKER:
        fragment = new TextPickerFragment();
        break;
      case TEXT_BANNER_PICKER:
        fragment = new TextBannerPicker();
        break;
      case BRAND_KIT_WELCOME:
        fragment = new BrandKitWelcomeFragment();
        break;
      case UPGRADE_CAROUSEL:
        fragment = new UpgradeCarouselFragment();
        break;
      case BRAND_KIT_ICONS:
        fragment = new com.dorderio.app.fragments.library.BrandKitIcons();
        break;
      case LAYERS:
        fragment = new com.dorderio.app.fragments.editor.Layers();
        break;
      case FACEBOOK_ALBUM_PICKER:
        fragment = new com.dorderio.app.fragments.create.FacebookAlbumPicker();
        break;
      case EXPORT_OVERVIEW:
        fragment = new com.dorderio.app.fragments.ExportOverview();
        break;
      case IMPORT_PDF:
        fragment = new com.dorderio.app.fragments.ImportPdf();
        break;
      case PULL_OUT_TEXT_EDITOR:
        fragment = new PullOutTextEditor();
        break;
      case PULL_OUT_MEDIA_LICENSE_PAYMENT:
        fragment = new PullOutMediaLicensePayment();
        break;
      case PULL_OUT_FONT_PICKER:
        fragment = new PullOutFontPicker();
        break;
      case BRAND_KIT_LIBRARY:
        fragment = new BrandKitLibraryFragment();
        break;
      case PULL_OUT_ELEMENT_PICKER:
        fragment = new ElementPickerFragment();
        break;
      case TOUR_PDF:
        fragment = new PdfTourPage();
        break;
      case FRIEND_PROJECTS:
        fragment = new FriendProjects();
        break;
      case PULL_OUT_PRINT_IMAGES:
        fragment = new PullOutPrintImages();
        break;
      case SETUP_USER_TYPE:
        fragment = new SetupScreenUserType();
        break;
      // Same class as MORE but with no arguments attached, so argShowAll is absent here rather
      // than false.
      case CREATE:
        fragment = new Create();
        break;
      case NETWORK_PICKER:
        fragment = new com.dorderio.app.widget.NetworkPicker();
        break;
      case TOUR_UPGRADE:
        fragment = new UpgradeTourPage();
        break;
      case STICKER_PICKER:
        fragment = new com.dorderio.app.fragments.editor.StickerPicker();
        break;
      case IMAGES:
        fragment = new MediaPickerPagerFragment();
        break;
      case ONLINE_ELEMENT_PICKER:
        fragment = new com.dorderio.app.fragments.editor.OnlineElementPicker();
        break;
      case BRAND_KIT_CATEGORY:
        fragment = new BrandKitCompanyCategory();
        break;
      case BRAND_KIT_COLORS:
        fragment = new com.dorderio.app.fragments.library.BrandKitColors();
        break;
      case BUBBLE_GAME:
        fragment = new BubbleGame();
        break;
      case DEVICE_PHOTO_PICKER:
        fragment = new com.dorderio.app.fragments.editor.DevicePhotoPicker();
        break;
      case BRAND_KIT_FIELDS:
        fragment = new com.dorderio.app.fragments.library.BrandKitFields();
        break;
      case CONVERT:
        fragment = new com.dorderio.app.fragments.ConvertFiles();
        break;
      case DEVICE_VIDEO_PICKER:
        fragment = new com.dorderio.app.fragments.editor.DeviceVideoPicker();
        break;
      case PULL_OUT_PHOTO_PICKER:
        fragment = new PullOutPhotoPicker();
        break;
      case EXPORT_OPTIONS:
        fragment = new com.dorderio.app.fragments.ExportOptions();
        break;
      case SETUP_BUSINESS:
        fragment = new SetupScreenBusiness();
        break;
      case FORMAT_SELECTION:
        fragment = new com.dorderio.app.fragments.editor.FormatSelection();
        break;
      case BRAND_KIT_FOLDERS:
        fragment = new com.dorderio.app.fragments.library.BrandKitFolders();
        break;
      case SETUP_PROJECTS:
        fragment = new SetupScreenProjects();
        break;
      case BRAND_KIT_IMAGES:
        fragment = new com.dorderio.app.fragments.library.BrandKitImages();
        break;
      case OPEN_SOURCE_LICENSES:
        fragment = new OpenSourceLicensesFragment();
        break;
      case RESTRICTED_PICKER:
        fragment = new com.dorderio.app.fragments.editor.RestrictedPicker();
        break;
      case PULL_OUT_PAGE_ORDER:
        fragment = new PullOutPageOrderFragment();
        break;
      case BLANK:
        fragment = new BlankFragment();
        break;
      case COLORS:
        fragment = new ColorsFragment();
        break;
      case USER_VIDEOS:
        fragment = new UserVideosFragment();
        break;
      case SHAPE_PICKER:
        fragment = new com.dorderio.app.fragments.editor.ShapePicker();
        break;
      case PULL_OUT_HISTORY:
        fragment = new PullOutHistory();
        break;
      case BUSINESS_LOGOS:
        fragment = new BusinessLogosFragment();
        break;
      case FACEBOOK_PHOTO_PICKER:
        fragment = new FacebookPhotoPicker();
        break;
      case FORMATS:
        fragment = new com.dorderio.app.fragments.create.Formats();
        break;
      case FORMAT_ORDER:
        fragment = new com.dorderio.app.fragments.create.FormatOrder();
        break;
      case TOUR_APP_REVIEW:
        fragment = new AppReviewTourPage();
        break;
      case SCHEDULE:
        fragment = new com.dorderio.app.fragments.Schedule();
        break;
      case BRAND_KIT:
        fragment = new com.dorderio.app.fragments.library.BrandKit();
        break;
      case TOUR_INTRO:
        fragment = new IntroTour();
        break;
      case OAUTH2:
        fragment = new OAuthFragment();
        break;
      case VIDEO_PART_ORDER:
        fragment = new VideoPartsFragment();
        break;
      case PULL_OUT_PRINT_PROOF:
        fragment = new PullOutPrintProof();
        break;
      case SCHEDULED_TIMES:
        fragment = new ScheduledTimes();
        break;
      case AUDIO_PARTS:
        fragment = new AudioPartsFragment();
        break;
      case PULL_OUT_ANIMATIONS:
        fragment = new PullOutAnimations();
        break;
      case SETUP_EMPLOYEES:
        fragment = new SetupScreenEmployees();
        break;
      case ONLINE_PHOTO_PICKER:
        fragment = new com.dorderio.app.fragments.create.OnlinePhotoPicker();
        break;
      case DEVICE_AUDIO_PICKER:
        fragment = new com.dorderio.app.fragments.editor.DeviceAudioPicker();
        break;
      case PULL_OUT_COLOR_PICKER:
        fragment = new PullOutColorPicker();
        break;
      case BRAND_KIT_LOGOS:
        fragment = new com.dorderio.app.fragments.library.BrandKitLogos();
        break;
      case PROJECT_FOLDERS:
        fragment = new ProjectFolders();
        break;
      case VIEWER_PAGE:
        fragment = new com.dorderio.app.fragments.create.ViewerPage();
        break;
      case BRAND_KIT_DETAILS:
        fragment = new com.dorderio.app.fragments.tour.BrandKitCompanyDetails();
        break;
      case BRAND_ASSETS:
        fragment = new BrandAssets();
        break;
      case PULL_OUT_PRINT_BLEED:
        fragment = new PullOutPrintBleed();
        break;
      case VIEWER_OVERVIEW:
        fragment = new com.dorderio.app.fragments.create.ViewerOverview();
        break;
      case EXPLORE_PROJECTS:
        fragment = new com.dorderio.app.fragments.ExploreProjects();
        break;
      case BRAND_KIT_VIDEOS:
        fragment = new BrandKitVideos();
        break;
      case BRAND_KIT_TEXTS:
        fragment = new BrandKitTexts();
        break;
      default:
        // Every constant currently declared has a case above, so this branch is reached only if a
        // constant is added without a case. The Kotlin runtime exception is used for that
        // mismatch, the same one an exhaustive Kotlin when would raise.
        throw new NoWhenBranchMatchedException();
    }

    // Common final step for every branch, including the flavor-dependent one and the one with
    // arguments. Setup that all screens need belongs here rather than in individual cases.
    FragmentUtils.initFragment(fragment);
    return fragment;
  }

  @Override
  public String getName() {
    // The identifier as declared, for example "IMPORT_PDF". Unlike getOrder, it stays the same
    // when constants are reordered but changes if a constant is renamed.
    return name();
  }

  @Override
  public String getDescription() {
    // The display name is left entirely to ScreenNames; readableName and getTestKey start from the
    // same text.
    return ScreenNames.toDisplayName(this);
  }

  @Override
  public int getOrder() {
    // Zero-based declaration position, the same value getIntent writes into the "extra_screen"
    // extra. For example, CONVERT returns 1.
    return ordinal();
  }

  /** The key UI tests know the screen's lists by: the readable name in lower camel case. */
  public final String getTestKey() {
    // Built on readableName, so any change to the display name or the readable-name conversion
    // also changes the test key.
    String name = readableName();
    // The isEmpty check keeps charAt(0) from throwing when the readable name is empty; that empty
    // string is returned unchanged. Otherwise only the first character is lower-cased, so a
    // readable name "ImportPdf" becomes "importPdf".
    return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  public final String readableName() {
    // Takes the display name, converts it with HelpersKt.toReadableName, then replaces spaces with
    // nothing, so the result is a single word with no spaces.
    return StringUtils.replace(HelpersKt.toReadableName(ScreenNames.toDisplayName(this)), " ", "", false, 4);
  }
}
