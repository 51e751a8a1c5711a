package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;

import com.gallavio.client.services.ContactShareViaService;

import java.util.List;

/**
 * A recipients field: the chosen recipients are drawn as rounded "chips" holding their names,
 * separated by spaces (the screen checks the text word by word against the recipients' names), and
 * the text after them is completed from the adapter.
 */
public class ChipsMultiAutoCompleteTextview extends AppCompatMultiAutoCompleteTextView {

    public ChipsMultiAutoCompleteTextview(Context context) {
        super(context);
        setTokenizer(new SpaceTokenizer());
    }

    public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new SpaceTokenizer());
    }

    /**
     * Replaces the text with one chip per recipient, showing its name, and puts the cursor at the
     * end.
     */
    public void setChips(List<ContactShareViaService> recipients) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (ContactShareViaService recipient : recipients) {
            int start = text.length();
            text.append(recipient.getName());
            text.setSpan(new ChipSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" ");
        }
        setText(text);
        setSelection(text.length());
    }

    /**
     * Splits the text at the spaces that separate the chips, so only the text typed after the last
     * chip is completed, and a completion is followed by a space.
     */
    private static class SpaceTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && text.charAt(i) != ' ') {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }

    /**
     * Draws its text on a rounded background in the field's hint color.
     */
    private class ChipSpan extends ReplacementSpan {

        private final float padding = getResources().getDisplayMetrics().density * 6;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(text, start, end) + 2 * padding);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            int color = paint.getColor();
            paint.setColor(getCurrentHintTextColor());
            RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * padding, bottom);
            canvas.drawRoundRect(rect, padding, padding, paint);
            paint.setColor(color);
            canvas.drawText(text, start, end, x + padding, y, paint);
        }
    }
}
