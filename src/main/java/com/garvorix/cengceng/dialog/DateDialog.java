/*
 * Bottom-sheet dialog built around a DatePicker that cannot go past the moment the dialog was
 * built. The caller sets a DateConfirmListener; confirm formats the picked date into strings for
 * it and then closes the dialog, while cancel only closes it.
 */
package com.garvorix.cengceng.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekDialog;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;

import java.util.Locale;

/**
 * Bottom sheet picking a date up to today. Confirm hands the listener the year ("1995"), the month
 * ("01".."12") and the day ("01".."31"), then closes.
 */
public class DateDialog extends GeekDialog {

    @FindViewById(id = R.id.date_picker)
    private DatePicker datePicker;

    @FindViewById(id = R.id.date_cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.date_confirm)
    private TextView confirmTv;

    private DateConfirmListener dateConfirmListener;

    /**
     * Gets three strings so callers can join them straight into text such as year-month-day.
     */
    public interface DateConfirmListener {
        void confirm(String year, String month, String day);
    }

    public DateDialog(GeekActivity activity) {
        super(activity);
        setContentView(R.layout.dialog_date, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);
        // The limit is the time of construction, so a dialog kept open past midnight still stops
        // at the earlier day.
        datePicker.setMaxDate(System.currentTimeMillis());

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, confirm just closes the dialog.
                if (dateConfirmListener != null) {
                    // DatePicker months start at 0, hence the plus one; month 0 becomes "01".
                    // Locale.US keeps the zero-padded digits ASCII whatever the device language.
                    dateConfirmListener.confirm(String.valueOf(datePicker.getYear()),
                            String.format(Locale.US, "%02d", datePicker.getMonth() + 1),
                            String.format(Locale.US, "%02d", datePicker.getDayOfMonth()));
                }
                dismiss();
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null makes confirm only close the dialog.
     */
    public void setDateConfirmListener(DateConfirmListener dateConfirmListener) {
        this.dateConfirmListener = dateConfirmListener;
    }
}
