/*
 * Shows a date picker dialog, bounded by an optional minimum and maximum time, and chains to a
 * time picker once a date is chosen. The start, minimum and maximum are epoch-millisecond longs in
 * the fragment arguments, read in onCreate before createDialogForType builds the dialog. The
 * chosen date and time are not stored here. They go straight to the host context, which
 * attachContext takes as listener when it implements the date or time listener interface.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.utilities.test.popup;
import com.dorderio.core.fragment.DialogScreenFragment;

import app.core.AppLogger;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DateTimePickerFragment extends DialogScreenFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Null means the picker opens on the current date and time, since both dialogs start from
     * Calendar.getInstance().
     */
    public Long dateTimeMillis;
    /**
     * A null bound leaves that side of the date picker open.
     */
    public Long maxDateTimeMillis;
    public Long minDateTimeMillis;
    public Map<Integer, View> viewCache = new LinkedHashMap();
    /**
     * Set only from the attached context and cleared in onDetach; with no date listener nothing is
     * forwarded, and with no time listener no time picker is shown.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener;
    public TimePickerDialog.OnTimeSetListener timeSetListener;

    @Override
    public Dialog createDialogForType(Bundle bundle) {
        Calendar calendar = Calendar.getInstance();
        Long dateTime = this.dateTimeMillis;
        if (dateTime != null) {
            calendar.setTimeInMillis(dateTime.longValue());
        }
        // Calendar field 1 is YEAR, 2 is the zero-based MONTH (January is 0) and 5 is
        // DAY_OF_MONTH, the form DatePickerDialog expects.
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        // The fragment itself is the dialog's listener, so its onDateSet runs first and then
        // forwards to the host.
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), this, year, month, day);
        Long minDate = this.minDateTimeMillis;
        if (minDate != null) {
            long longValue = minDate.longValue();
            datePickerDialog.getDatePicker().setMinDate(longValue);
        }
        Long maxDate = this.maxDateTimeMillis;
        if (maxDate != null) {
            long longValue2 = maxDate.longValue();
            datePickerDialog.getDatePicker().setMaxDate(longValue2);
        }
        return datePickerDialog;
    }

    @Override
    public void attachContext(Context context) {
        super.attachContext(context);
        // A host that implements neither interface gets no callbacks, though the dialogs still
        // open.
        if (context instanceof DatePickerDialog.OnDateSetListener) {
            this.dateSetListener = (DatePickerDialog.OnDateSetListener) context;
        }
        if (context instanceof TimePickerDialog.OnTimeSetListener) {
            this.timeSetListener = (TimePickerDialog.OnTimeSetListener) context;
        }
    }

    @Override
    public String getScreenName() {
        return "Date Time Picker";
    }

    @Override
    public void initContent(Bundle bundle) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The containsKey checks keep an absent entry null rather than the 0 that
            // Bundle.getLong returns for a missing key.
            if (arguments.containsKey("argDateTime")) {
                this.dateTimeMillis = arguments.getLong("argDateTime");
            }
            if (arguments.containsKey("argMinDateTime")) {
                this.minDateTimeMillis = arguments.getLong("argMinDateTime");
            }
            if (arguments.containsKey("argMaxDateTime")) {
                this.maxDateTimeMillis = arguments.getLong("argMaxDateTime");
            }
        }
    }

    @Override // android.app.DatePickerDialog.OnDateSetListener
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        Long dateTime = this.dateTimeMillis;
        if (dateTime != null) {
            calendar.setTimeInMillis(dateTime.longValue());
        }
        // Only year, month and day are replaced, so the starting hour and minute survive; e.g. a
        // start of 14:30 on the 3rd and a pick of the 10th gives the 10th at 14:30, and the time
        // picker opens at 14:30.
        calendar.set(year, month, dayOfMonth);
        DatePickerDialog.OnDateSetListener onDateSetListener = this.dateSetListener;
        if (onDateSetListener != null) {
            onDateSetListener.onDateSet(view, year, month, dayOfMonth);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            TimePickerDialog.OnTimeSetListener onTimeSetListener = this.timeSetListener;
            if (onTimeSetListener != null) {
                // Once the date is picked, continue with the time of day
                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, onTimeSetListener, calendar.get(11), calendar.get(12), DateFormat.is24HourFormat(activity));
                try {
                    // The dialog is shown before it is styled and before getButton, since an
                    // AlertDialog's buttons exist only once it is shown; a failure is logged
                    // instead of thrown.
                    timePickerDialog.show();
                    AppLogger.instance.styleDialog(timePickerDialog);
                } catch (Throwable th) {
                    AppLogger.logThrowable(3, th);
                }
                // -1 and -2 are BUTTON_POSITIVE and BUTTON_NEGATIVE.
                popup.button.ok.INSTANCE.set(timePickerDialog.getButton(-1));
                popup.button.cancel.INSTANCE.set(timePickerDialog.getButton(-2));
            }
        }
        // The time picker is a separate dialog on the activity, so it stays open after this
        // fragment is dismissed.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onDetach() {
        this.dateSetListener = null;
        this.timeSetListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Long dateTime = this.dateTimeMillis;
        if (dateTime != null) {
            bundle.putLong("argDateTime", dateTime.longValue());
        }
    }

    @Override
    public void onShowDialog(Dialog dialog) {
        // Does the same button registration for the date dialog, which passes the check because
        // DatePickerDialog is an AlertDialog.
        AlertDialog alertDialog = null;
        if (dialog instanceof AlertDialog) {
            alertDialog = (AlertDialog) dialog;
        }
        if (alertDialog != null) {
            popup.button.ok.INSTANCE.set(alertDialog.getButton(-1));
            popup.button.cancel.INSTANCE.set(alertDialog.getButton(-2));
        }
    }

    @Override
    public void clearViews() {
        this.viewCache.clear();
    }

    @Override
    public int getLayoutRes() {
        return 0;
    }
}
