package com.gallavio.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filters of text input.
 */
public class InputFilters {

    /**
     * Drops emoji (and other symbol) characters from the input.
     */
    public static final InputFilter EMOJI_FILTER = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = null;
            for (int i = start; i < end; ) {
                int cp = Character.codePointAt(source, i);
                int len = Character.charCount(cp);
                int type = Character.getType(cp);
                boolean emoji = type == Character.SURROGATE || type == Character.OTHER_SYMBOL
                        || (cp >= 0x1F000 && cp <= 0x1FAFF) || cp == 0xFE0F || cp == 0x200D;
                if (emoji && sb == null) {
                    sb = new StringBuilder(source.subSequence(start, i));
                } else if (!emoji && sb != null) {
                    sb.append(source, i, i + len);
                }
                i += len;
            }
            return sb != null ? sb.toString() : null;
        }
    };
}
