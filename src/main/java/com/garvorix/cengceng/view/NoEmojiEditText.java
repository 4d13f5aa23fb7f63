/*
 * Adds a filter that walks the inserted text code point by code point, removes those isEmoji
 * matches and keeps the rest.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that drops emoji (and other pictographic symbols) from whatever is typed or pasted.
 */
public class NoEmojiEditText extends EditText {

    public NoEmojiEditText(Context context) {
        super(context);
        init();
    }

    public NoEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Appends to the existing filters instead of replacing them, so a maxLength from the
        // layout still applies.
        InputFilter[] old = getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                boolean dropped = false;
                // Steps by code point, not by char, so a surrogate pair is tested and dropped as
                // one character.
                for (int i = start; i < end; ) {
                    int cp = Character.codePointAt(source, i);
                    if (isEmoji(cp)) {
                        dropped = true;
                    } else {
                        kept.appendCodePoint(cp);
                    }
                    i += Character.charCount(cp);
                }
                // Returning null leaves the edit untouched when nothing was dropped. Otherwise the
                // kept text replaces it, so an all-emoji paste becomes empty.
                return dropped ? kept : null;
            }
        };
        setFilters(filters);
    }

    /** Code points outside the basic plane, symbols (So), variation selectors and the joiner. */
    private static boolean isEmoji(int cp) {
        // Everything at or above 0x10000 is dropped, not only emoji, so other characters outside
        // the basic plane are removed as well.
        return cp >= 0x10000 || Character.getType(cp) == Character.OTHER_SYMBOL
                || (cp >= 0xFE00 && cp <= 0xFE0F) || cp == 0x200D || cp == 0x20E3;
    }
}
