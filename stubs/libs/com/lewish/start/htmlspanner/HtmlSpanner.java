// Stand-in for HtmlSpanner (com.lewish.start.htmlspanner, not served here), on htmlcleaner: text with
// collapsed white space, line breaks for block tags, bold/italic, font colours, links as URLSpan,
// images as ImageSpan carrying their source over a placeholder drawable, and registered tag handlers.
package com.lewish.start.htmlspanner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HtmlSpanner {
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "li", "ul", "ol", "tr",
            "table", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6", "dd", "dt", "pre", "hr"));
    private static final Set<String> SKIP = new HashSet<>(Arrays.asList("head", "script", "style", "title"));
    private static final Pattern STYLE_COLOR = Pattern.compile("(?:^|;)\\s*color\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    private final Map<String, TagNodeHandler> handlers = new HashMap<>();
    private final HtmlCleaner cleaner;
    private final int maxImageWidth;

    public HtmlSpanner() {
        this(0);
    }

    public HtmlSpanner(int windowWidth) {
        CleanerProperties props = new CleanerProperties();
        props.setDeserializeEntities(true);
        props.setOmitComments(true);
        cleaner = new HtmlCleaner(props);
        maxImageWidth = windowWidth;
    }

    public HtmlSpanner(Context context, int windowWidth, TextView textView) {
        this(windowWidth);
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName.toLowerCase(), handler);
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpanStack stack = new SpanStack();
        children(cleaner.clean(html), sb, stack);
        stack.applySpans(sb);
        return sb;
    }

    private void children(TagNode node, SpannableStringBuilder sb, SpanStack stack) {
        for (Object child : node.getAllChildren()) {
            if (child instanceof ContentNode) {
                String text = ((ContentNode) child).getContent().replaceAll("\\s+", " ");
                if (text.startsWith(" ") && (sb.length() == 0 || Character.isWhitespace(sb.charAt(sb.length() - 1))))
                    text = text.substring(1);
                sb.append(text);
            } else if (child instanceof TagNode) {
                tag((TagNode) child, sb, stack);
            }
        }
    }

    private void tag(TagNode node, SpannableStringBuilder sb, SpanStack stack) {
        String name = node.getName().toLowerCase();
        if (SKIP.contains(name)) return;
        TagNodeHandler handler = handlers.get(name);
        boolean block = handler == null && BLOCKS.contains(name);
        if (block) newLine(sb);
        // Items get a bullet even inside ol here, whereas HtmlSpanner numbers the items of an
        // ordered list.
        if (name.equals("li") && handler == null) sb.append("\u2022 ");
        int start = sb.length();
        children(node, sb, stack);
        int end = sb.length();
        if (handler != null) {
            handler.handleTagNode(node, sb, start, end, stack);
            return;
        }
        if (block) newLine(sb);
        // Headings h1 to h6 only get line breaks here, while HtmlSpanner also makes them bold and
        // larger.
        switch (name) {
            case "br":
                sb.append('\n');
                break;
            case "b": case "strong":
                stack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
                break;
            case "i": case "em":
                stack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
                break;
            case "a":
                String href = node.getAttributeByName("href");
                if (href != null) stack.pushSpan(new URLSpan(href), start, end);
                break;
            case "font": case "span":
                String color = node.getAttributeByName("color");
                String style = node.getAttributeByName("style");
                if (style != null) {
                    Matcher m = STYLE_COLOR.matcher(style);
                    if (m.find()) color = m.group(1).trim();
                }
                if (color != null) {
                    try {
                        stack.pushSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                break;
            case "img":
                String src = node.getAttributeByName("src");
                if (src == null) break;
                sb.append('\uFFFC');
                // The image is only a light-grey box sized from the width and height attributes,
                // or 64 px for a size that is missing or unreadable; HtmlSpanner's image handler
                // loads the picture from src. If the box is wider than maxImageWidth, both sides
                // are scaled down: width 1200 and height 600 with a limit of 400 give 400 by
                // 600*400/1200 = 200.
                stack.pushSpan(new ImageSpan(placeholder(node), src), start, sb.length());
                break;
        }
    }

    private ColorDrawable placeholder(TagNode img) {
        int w = size(img.getAttributeByName("width")), h = size(img.getAttributeByName("height"));
        if (maxImageWidth > 0 && w > maxImageWidth) {
            h = h * maxImageWidth / w;
            w = maxImageWidth;
        }
        ColorDrawable d = new ColorDrawable(Color.LTGRAY);
        d.setBounds(0, 0, w, h);
        return d;
    }

    private static int size(String value) {
        try {
            return value != null ? Math.max(1, Integer.parseInt(value.replace("px", "").trim())) : 64;
        } catch (NumberFormatException e) {
            return 64;
        }
    }

    private static void newLine(SpannableStringBuilder sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
    }
}
