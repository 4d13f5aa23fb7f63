/*
 * Keeps the field a valid amount by checking, on every edit, what the whole text would become.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for a money amount: digits with at most one '.' and two decimals; a leading '.' becomes
 * "0.".
 */
public class AmountEditText extends EditText {

    public AmountEditText(Context context) {
        super(context);
        init();
    }

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // setFilters replaces any filters set earlier, such as a maxLength from the layout, so
        // this filter is the only one.
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Builds the text as it would read after the edit: the kept prefix, the inserted
                // part, then the kept suffix.
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                // Returning null accepts the edit unchanged; the empty string and "12." also
                // match.
                if (result.matches("\\d*(\\.\\d{0,2})?")) {
                    return null;
                }
                // Only an edit at the start may gain the zero: typing "." into an empty field
                // gives "0.".
                if (result.matches("\\.\\d{0,2}") && dstart == 0) {
                    return "0" + source.subSequence(start, end);
                }
                // Anything else is refused by replacing the inserted text with nothing, for
                // example a third decimal.
                return "";
            }
        }});
    }
}
