// Stand-in for HtmlSpanner's tag handler (com.lewish.start.htmlspanner, not served here). Called after
// the tag's children were rendered: start..end is their text in the builder.
package com.lewish.start.htmlspanner;

import android.text.SpannableStringBuilder;
import org.htmlcleaner.TagNode;

public abstract class TagNodeHandler {
    public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack);
}
