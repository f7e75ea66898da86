package net.nightwhistler.htmlspanner;

import android.text.Spanned;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for htmlspanner's SpanStack (not the library): spans pushed by handlers, set on the
 * text once it is complete.
 */
public class SpanStack {

    private List<Object[]> spans = new ArrayList<>();

    public void pushSpan(Object span, int start, int end) {
        spans.add(new Object[]{span, start, end});
    }

    void applySpans(SpannableStringBuilder builder) {
        for (Object[] s : spans) {
            builder.setSpan(s[0], (Integer) s[1], (Integer) s[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
