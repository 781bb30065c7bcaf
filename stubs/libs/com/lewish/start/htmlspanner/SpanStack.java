// Stand-in for HtmlSpanner's span stack (com.lewish.start.htmlspanner, not served here): spans pushed
// while rendering are set on the text at the end; a null span or an empty range is skipped.
package com.lewish.start.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import java.util.ArrayList;
import java.util.List;

public class SpanStack {
    private final List<Object[]> spans = new ArrayList<>();

    public void pushSpan(Object span, int start, int end) {
        if (span != null && start < end) spans.add(new Object[]{span, start, end});
    }

    void applySpans(SpannableStringBuilder builder) {
        for (int i = spans.size() - 1; i >= 0; i--) {
            Object[] s = spans.get(i);
            int end = Math.min((Integer) s[2], builder.length());
            if ((Integer) s[1] < end) builder.setSpan(s[0], (Integer) s[1], end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
