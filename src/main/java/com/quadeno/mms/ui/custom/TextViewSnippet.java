/*
 * A text view that shows a window of a long text around the first case-insensitive match of a
 * query and highlights every match in bold and a highlight colour. setSnippet only stores the
 * text, query and a compiled pattern and then requests layout. The snippet is built in onLayout
 * because its length depends on the view's measured width. Empty text, empty query, or text
 * shorter than the query is shown plainly with no snippet.
 */
package com.quadeno.mms.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.view.NewRobotoTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewSnippet extends NewRobotoTextView {
    /**
     * Single-character ellipsis; its width is counted twice so both ends of a snippet can carry
     * one.
     */
    private static String ellipsis = "\u2026";
    /**
     * Resolved once, when the class loads, from the application's resources.
     */
    private static int highlightColor = MmsApp.getInstance().getResources().getColor(R.color.text_color_search_highlight);

    private String query;
    private String fullText;
    private Pattern pattern;

    public TextViewSnippet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each fallback clears fullText and query, which makes onLayout skip snippet building.
     */
    public void setSnippet(String text, String query) {
        if (TextUtils.isEmpty(text)) {
            this.fullText = null;
            this.query = null;
            super.setText(text);
            return;
        }
        if (TextUtils.isEmpty(query)) {
            this.fullText = null;
            this.query = null;
            super.setText(text);
            return;
        }
        if (!TextUtils.isEmpty(text) && text.length() < query.length()) {
            this.fullText = null;
            this.query = null;
            super.setText(text);
            return;
        }
        // Pattern.quote makes the query match literally, so characters such as '.' or '*' match
        // only themselves.
        this.pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        this.fullText = text;
        this.query = query;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (!TextUtils.isEmpty(fullText) &&
                !TextUtils.isEmpty(query) && fullText.length() >= query.length()) {
            String fullText = this.fullText.toLowerCase();
            String query = this.query.toLowerCase();

            String snippet = null;
            SpannableString spannableSnippet;
            int index;
            int position;

            int wordLength = this.query.length();
            int textLength = this.fullText.length();

            // Find the start index
            Matcher matcher = this.pattern.matcher(this.fullText);
            // With no match, position is 0 and the window grows from the start of the text.
            position = matcher.find(0) ? matcher.start() : 0;

            // extract a substring
            TextPaint textPaint = getPaint();

            float wordWidth = textPaint.measureText(this.query);
            float widgetWidth = getWidth();

            // When the query alone is wider than the view, the snippet is just the matched span,
            // with no ellipses.
            if (wordWidth > widgetWidth) {
                snippet = this.fullText.substring(position, position + wordLength);
            } else {
                // Space for one ellipsis on each side is reserved up front, even if the window
                // later reaches a text end.
                float ellipsisWidth = textPaint.measureText(TextViewSnippet.ellipsis) * 2;
                float availableTextSpace = widgetWidth - ellipsisWidth;
                int lastStart = -1;
                int lastEnd = -1;

                index = -1;
                int start = -1;
                int end = -1;
                // Grow the substring around the match until it no longer fits or cannot grow
                while (true) {
                    index++;
                    start = Math.max(0, position - index);
                    end = Math.min(textLength, (position + wordLength + index));
                    if (start == lastStart && end == lastEnd) {
                        break;
                    }

                    String subString = this.fullText.substring(start, end);
                    if (textPaint.measureText(subString) > availableTextSpace) {
                        break;
                    }

                    // An ellipsis is added only on a side where the window stops before the text
                    // boundary.
                    snippet = String.format("%s%s%s",
                            start == 0 ? "" : TextViewSnippet.ellipsis,
                            subString,
                            end == textLength ? "" : TextViewSnippet.ellipsis);
                    lastStart = start;
                    lastEnd = end;
                }
                // Still null when even the bare match did not fit beside the two reserved
                // ellipses.
                if (snippet == null) {
                    snippet = this.fullText.substring(position, position + wordLength);
                }
            }

            spannableSnippet = new SpannableString(snippet);

            // highlight matching terms in query
            matcher = this.pattern.matcher(snippet);
            index = 0;
            // find(index) restarts the search at index, and moving index to each match's end keeps
            // the highlight spans from overlapping.
            while (matcher.find(index)) {
                spannableSnippet.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        matcher.start(),
                        matcher.end(),
                        0);

                spannableSnippet.setSpan(
                        new ForegroundColorSpan(highlightColor),
                        matcher.start(),
                        matcher.end(),
                        0);
                index = matcher.end();
            }

            // The snippet is set before the superclass lays out the view.
            this.setText(spannableSnippet);
        }
        super.onLayout(changed, l, t, r, b);
    }

    public TextViewSnippet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
