/*
 * Routes clicks from many views through one View.OnClickListener. The constructor stores a target
 * object and an integer type code. onClick switches on the code, casts the target to the class
 * that case expects and runs one action on it. The actions close pickers, step back through
 * expanded business categories, open a font language picker, prepare and show a date-time dialog
 * for a new scheduled time, validate and save a video project's size, invoke a callback, or end a
 * tour. No state is shared between cases; each click reads the target's current fields afresh.
 */
package app.picker;

import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Size;
import com.dorderio.app.model.VideoProject;
import com.dorderio.app.utilities.Fonts;
import com.dorderio.app.widget.AddressPicker;
import com.dorderio.app.widget.BusinessCategoryPicker;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.app.widget.LanguagePicker;
import com.dorderio.app.widget.ScheduledTimes;
import com.dorderio.app.widget.VideoOptions;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.activity.TourActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.fragment.TourFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.facebook.login.DeviceAuthDialog;
import com.stripe.android.stripe3ds2.views.ChallengeFragment;
import com.stripe.android.stripe3ds2.views.InformationZoneView;
import com.stripe.android.view.PaymentMethodsAdapter;

import java.util.Calendar;

import kotlin.Pair;

import app.callbacks.Callback;
import kotlin.jvm.internal.Intrinsics;
import com.dorderio.core.util.Extensions;
import app.core.FragmentUtils;
import app.model.ScheduledPost;
import app.reflection.JavaHelpers;

import org.threeten.bp.LocalDate;

public final class ClickDispatcher implements View.OnClickListener {
  /**
   * Object the chosen handler acts on. Its runtime class must match the cast made by the case that
   * type selects, or onClick throws ClassCastException.
   */
  public final Object target;
  /**
   * Selects the handler in onClick. Codes 0 to 8 have cases; with no default branch, any other
   * code makes a click do nothing.
   */
  public final int type;

  public ClickDispatcher(Object target, int type) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    // Cases other than 6 pass the target to Intrinsics.checkNotNullParameter, which throws on a
    // null target before any action runs.
    switch (this.type) {
      case 0:
        AddressPicker addressPicker = (AddressPicker) this.target;
        int addressIndex = AddressPicker.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(addressPicker, "this$0");
        // The cmdAddressSelected event carries no payload, so receivers learn only that a
        // selection was made, not which address.
        new Event("cmdAddressSelected", (Object) null).post(0L);
        addressPicker.dismiss();
        return;
      case 1:
        BusinessCategoryPicker businessCategoryPicker = (BusinessCategoryPicker) this.target;
        int categoryPosition = BusinessCategoryPicker.INITIAL_POSITION;
        Intrinsics.checkNotNullParameter(businessCategoryPicker, "this$0");
        // Acts as a back step. It removes the deepest expanded category, found through
        // Extensions.lastIndex; with nothing expanded the click has no effect.
        if (!businessCategoryPicker.getExpandedCategories().isEmpty()) {
          businessCategoryPicker.getExpandedCategories().remove(Extensions.lastIndex(businessCategoryPicker.getExpandedCategories()));
          // Once the top level is reached again, a non-empty trimmed search term reruns search
          // instead of calling markLoaded. Example: expanded [A, B] becomes [A] and goes to
          // markLoaded; expanded [A] with search text " cat " becomes [] and calls search("cat").
          if (businessCategoryPicker.getExpandedCategories().isEmpty()) {
            TextInputEditText searchField = (TextInputEditText) businessCategoryPicker.findCachedView(R.id.etSearch);
            Intrinsics.checkNotNullExpressionValue(searchField, "etSearch");
            if (HelpersKt.getTrimmedText(searchField).length() > 0) {
              TextInputEditText searchField2 = (TextInputEditText) businessCategoryPicker.findCachedView(R.id.etSearch);
              Intrinsics.checkNotNullExpressionValue(searchField2, "etSearch");
              businessCategoryPicker.search(HelpersKt.getTrimmedText(searchField2));
              return;
            }
          }
          businessCategoryPicker.markLoaded();
          return;
        }
        return;
      case 2:
        GoogleFontPicker googleFontPicker = (GoogleFontPicker) this.target;
        int fontFlags = GoogleFontPicker.defaultFlags;
        Intrinsics.checkNotNullParameter(googleFontPicker, "this$0");
        Fonts fonts = Fonts.INSTANCE;
        TextInputEditText fontSearchField = (TextInputEditText) googleFontPicker.findCachedView(R.id.etSearch);
        // If the search field is not in the current layout, findCachedView returns null and the
        // click is ignored.
        if (fontSearchField != null) {
          fonts.showLanguagePicker(googleFontPicker, fontSearchField, null);
          return;
        }
        return;
      case 3:
        LanguagePicker languagePicker = (LanguagePicker) this.target;
        int languageIndex = LanguagePicker.DEFAULT_INDEX;
        Intrinsics.checkNotNullParameter(languagePicker, "this$0");
        languagePicker.dismiss();
        return;
      case 4:
        ScheduledTimes scheduledTimes = (ScheduledTimes) this.target;
        int requestCode = ScheduledTimes.requestCode;
        Intrinsics.checkNotNullParameter(scheduledTimes, "this$0");
        // editingTime is the same Calendar object as calendar, so every later change made through
        // calendar is what the date-time dialog receives.
        Calendar calendar = Calendar.getInstance();
        scheduledTimes.editingTime = calendar;
        // The proposed time is derived from the last entry of times when there is one; otherwise
        // it comes from the clock or selectedDate.
        Calendar latestTime = kotlin.collections.CollectionsKt.lastOrNull(scheduledTimes.times);
        // With no existing times, a selectedDate after today keeps the current clock time but
        // moves it to that date; today, a past date or no date pushes the time 20 minutes ahead
        // instead. Both paths then go through roundUpToTenMinutes, so 14:03 today becomes 14:23
        // before rounding.
        if (latestTime == null) {
          Intrinsics.checkNotNull(calendar);
          LocalDate localDate = scheduledTimes.selectedDate;
          boolean isLaterDate = false;
          if (localDate != null && localDate.isAfter(LocalDate.now())) {
            isLaterDate = true;
          }
          if (isLaterDate) {
            LocalDate date = scheduledTimes.selectedDate;
            Intrinsics.checkNotNull(date);
            // Field 1 is Calendar.YEAR and field 6 is Calendar.DAY_OF_YEAR, so month and day of
            // month follow from the day of year.
            calendar.set(1, date.getYear());
            calendar.set(6, date.getDayOfYear());
          } else {
            // Field 12 is Calendar.MINUTE.
            calendar.add(12, 20);
          }
          ScheduledPost.roundUpToTenMinutes(calendar);
        } else {
          // With existing times, the proposal is two hours after the last entry, because field 11
          // is Calendar.HOUR_OF_DAY; a last entry at 18:00 gives 20:00. This path applies no
          // rounding.
          Calendar editingTime = scheduledTimes.editingTime;
          Intrinsics.checkNotNull(editingTime);
          editingTime.setTimeInMillis(latestTime.getTimeInMillis());
          Calendar editingTime2 = scheduledTimes.editingTime;
          Intrinsics.checkNotNull(editingTime2);
          editingTime2.add(11, 2);
        }
        scheduledTimes.editIndex = -1;
        ToolbarActivity activity = FragmentUtils.getToolbarActivity(scheduledTimes);
        // Without a hosting ToolbarActivity no dialog is shown, but editingTime and editIndex have
        // already been changed.
        if (activity != null) {
          DialogScreenFragment fragment = DialogScreen.DATE_TIME_PICKER.create();
          Pair[] pairs = new Pair[3];
          Calendar dateTime = scheduledTimes.editingTime;
          Intrinsics.checkNotNull(dateTime);
          // The dialog gets three bounds in milliseconds: the proposed time, a minimum of now, and
          // a maximum two months ahead, since field 2 is Calendar.MONTH.
          pairs[0] = new Pair("argDateTime", Long.valueOf(dateTime.getTimeInMillis()));
          pairs[1] = new Pair("argMinDateTime", Long.valueOf(System.currentTimeMillis()));
          Calendar instance = Calendar.getInstance();
          instance.add(2, 2);
          pairs[2] = new Pair("argMaxDateTime", Long.valueOf(instance.getTimeInMillis()));
          JavaHelpers.putArgs(fragment, pairs);
          int toolbarCode = ToolbarActivity.defaultCode;
          activity.showDialog(fragment, false);
          return;
        }
        return;
      case 5:
        VideoOptions videoOptions = (VideoOptions) this.target;
        int videoCode = VideoOptions.defaultCode;
        Intrinsics.checkNotNullParameter(videoOptions, "this$0");
        // A deleted options screen ignores the click, so nothing is validated or saved.
        if (videoOptions.getDeleted()) {
          return;
        }
        TextInputEditText widthField = (TextInputEditText) videoOptions.findCachedView(R.id.etWidth);
        if (widthField != null) {
          Extensions.clearError(widthField);
          // A null result from parseIntegerLocalized becomes -1, which the checks below treat like
          // any other non-positive size.
          Integer parsedWidth = HelpersKt.parseIntegerLocalized(HelpersKt.getTrimmedText(widthField));
          int width = parsedWidth != null ? parsedWidth.intValue() : -1;
          TextInputEditText heightField = (TextInputEditText) videoOptions.findCachedView(R.id.etHeight);
          if (heightField != null) {
            Extensions.clearError(heightField);
            Integer parsedHeight = HelpersKt.parseIntegerLocalized(HelpersKt.getTrimmedText(heightField));
            int height = parsedHeight != null ? parsedHeight.intValue() : -1;
            // A non-positive dimension is an error only when the project has no parts with files.
            // Then each non-positive field gets please_specify and nothing is saved; both fields
            // can be flagged in one click.
            if (width <= 0 || height <= 0) {
              VideoProject videoProject = videoOptions.project;
              if (videoProject == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                throw null;
              }
              // When parts with files exist, the entered size is stored as is, -1 included, and
              // the explicit-width and explicit-height checks below decide the outcome.
              if (videoProject.getPartsWithFiles().isEmpty()) {
                if (width <= 0) {
                  TextInputEditText widthError = (TextInputEditText) videoOptions.findCachedView(R.id.etWidth);
                  if (widthError != null) {
                    Extensions.setError(widthError, R.string.please_specify);
                  }
                }
                if (height <= 0) {
                  TextInputEditText heightError = (TextInputEditText) videoOptions.findCachedView(R.id.etHeight);
                  if (heightError != null) {
                    Extensions.setError(heightError, R.string.please_specify);
                    return;
                  }
                  return;
                }
                return;
              }
            }
            VideoProject videoProject2 = videoOptions.project;
            if (videoProject2 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("project");
              throw null;
            }
            videoProject2.setSize(new Size(width, height));
            VideoProject videoProject3 = videoOptions.project;
            if (videoProject3 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("project");
              throw null;
            }
            // If hasExplicitWidth and hasExplicitHeight agree, the code skips to the final save;
            // if they differ, only one dimension counts as explicit and the stored size is checked
            // further.
            boolean hasExplicitWidth = videoProject3.hasExplicitWidth();
            VideoProject videoProject4 = videoOptions.project;
            if (videoProject4 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("project");
              throw null;
            }
            if (hasExplicitWidth != videoProject4.hasExplicitHeight()) {
              VideoProject videoProject5 = videoOptions.project;
              if (videoProject5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                throw null;
              }
              // Values are rounded up before the test, so a width of 0.4 becomes 1 and counts as
              // set, while 0 or -1 does not. When both rounded values are positive the project is
              // saved despite the mismatch.
              if (((int) ((float) Math.ceil(videoProject5.getSize().getWidth()))) > 0) {
                VideoProject videoProject6 = videoOptions.project;
                if (videoProject6 == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("project");
                  throw null;
                }
                if (((int) ((float) Math.ceil(videoProject6.getSize().getHeight()))) > 0) {
                  VideoProject videoProject7 = videoOptions.project;
                  if (videoProject7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("project");
                    throw null;
                  }
                  videoProject7.saveChanges(true, true);
                  return;
                }
              }
              VideoProject videoProject8 = videoOptions.project;
              if (videoProject8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                throw null;
              }
              // Otherwise the size is reset to -1 by -1, and the side opposite the positive one
              // gets please_specify. A positive width flags height; anything else flags width.
              boolean widthSet = ((int) ((float) Math.ceil(videoProject8.getSize().getWidth()))) > 0;
              VideoProject videoProject9 = videoOptions.project;
              if (widthSet) {
                if (videoProject9 == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("project");
                  throw null;
                }
                videoProject9.setSize(new Size(-1, -1));
                TextInputEditText heightError2 = (TextInputEditText) videoOptions.findCachedView(R.id.etHeight);
                if (heightError2 != null) {
                  Extensions.setError(heightError2, R.string.please_specify);
                  return;
                }
                return;
              }
              if (videoProject9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("project");
                throw null;
              }
              videoProject9.setSize(new Size(-1, -1));
              TextInputEditText widthError2 = (TextInputEditText) videoOptions.findCachedView(R.id.etWidth);
              if (widthError2 != null) {
                Extensions.setError(widthError2, R.string.please_specify);
                return;
              }
              return;
            }
            // Reached when the explicit flags agree, including when neither dimension is explicit.
            VideoProject videoProject10 = videoOptions.project;
            if (videoProject10 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("project");
              throw null;
            }
            videoProject10.saveChanges(true, true);
            return;
          }
          return;
        }
        return;
      case 6:
        Callback callback = (Callback) this.target;
        int callbackCode = ToolbarActivity.defaultCode;
        // Unlike the other cases, a null target is allowed here and simply makes the click a
        // no-op.
        if (callback != null) {
          callback.invoke();
          return;
        }
        return;
      case 7:
        TourActivity tourActivity = (TourActivity) this.target;
        int firstPage = TourActivity.FIRST_PAGE;
        Intrinsics.checkNotNullParameter(tourActivity, "this$0");
        // The tour is reported as finished before the activity is finished.
        tourActivity.onTourFinished();
        tourActivity.finish();
        return;
      case 8:
        // Only verifies that the target is non-null; the click has no further effect.
        TourFragment tourFragment = (TourFragment) this.target;
        int tourPosition = TourFragment.defaultPosition;
        Intrinsics.checkNotNullParameter(tourFragment, "this$0");
        return;
    }
  }
}
