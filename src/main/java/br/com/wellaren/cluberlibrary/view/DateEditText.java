/*
 * A tap opens a DatePickerDialog that starts on the date already in the field when
 * AppUtil.parseDate reads one, and on today otherwise; the picked date is written back with
 * AppUtil.formatDate before the listener is told.
 */
package br.com.wellaren.cluberlibrary.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * A date field (dd/MM/yyyy) that is not typed: a tap opens a date picker, and the date chosen is
 * written in the field and handed to the listener.
 */
public class DateEditText extends AppCompatEditText {

    public interface OnDateSelectedListener {
        void onDateSelectedListener(View view, Date date);
    }

    private OnDateSelectedListener onDateSelectedListener;

    public DateEditText(Context context) {
        this(context, null);
    }

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not focusable, so no keyboard opens and the click listener is the only way to change the
        // date.
        setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener) {
        this.onDateSelectedListener = onDateSelectedListener;
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // getText may be null, so null is passed then; when no date comes back, the calendar stays
        // on the current date.
        Date current = AppUtil.parseDate(getText() == null ? null : getText().toString());
        if (current != null) {
            calendar.setTime(current);
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A fresh calendar keeps the current time of day, since set(year, month, day)
                // changes only the date fields; month is zero-based, as the dialog passes it.
                Calendar chosen = Calendar.getInstance();
                chosen.set(year, month, dayOfMonth);
                setText(AppUtil.formatDate(chosen.getTime()));
                if (onDateSelectedListener != null) {
                    // The listener gets this field as the view, so one listener can serve several
                    // date fields.
                    onDateSelectedListener.onDateSelectedListener(DateEditText.this, chosen.getTime());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
