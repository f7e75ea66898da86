package net.nightwhistler.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plain stand-in for htmlspanner's HtmlSpanner (not the library): the text of the HTML in order, with
 * runs of white space as one space, a line break around block tags and for br, and the spans that the
 * registered tag handlers push.
 */
public class HtmlSpanner {

    private static final Set<String> BLOCK_TAGS = new HashSet<>(Arrays.asList(
            "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "blockquote", "pre", "table", "tr"));

    private Map<String, TagNodeHandler> handlers = new HashMap<>();
    private HtmlCleaner htmlCleaner;

    public HtmlSpanner() {
        CleanerProperties properties = new CleanerProperties();
        // Entities such as &amp; and &nbsp; come out as their characters.
        properties.setDeserializeEntities(true);
        htmlCleaner = new HtmlCleaner(properties);
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName, handler);
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack spanStack = new SpanStack();
        handleChildren(htmlCleaner.clean(html), builder, spanStack);
        // Drops the line breaks left after the last block.
        int length = builder.length();
        while (length > 0 && builder.charAt(length - 1) == '\n') {
            length--;
        }
        builder.delete(length, builder.length());
        spanStack.applySpans(builder);
        return builder;
    }

    private void handleChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
        for (Object child : node.getAllChildren()) {
            if (child instanceof ContentNode) {
                String text = ((ContentNode) child).getContent().replaceAll("[ \\t\\n\\r\\f]+", " ");
                // No space at the start of a line.
                if (text.startsWith(" ") && (builder.length() == 0 || builder.charAt(builder.length() - 1) == '\n')) {
                    text = text.substring(1);
                }
                builder.append(text);
            } else if (child instanceof TagNode) {
                handleTag((TagNode) child, builder, spanStack);
            }
        }
    }

    private void handleTag(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
        String name = node.getName();
        boolean block = BLOCK_TAGS.contains(name);
        if (block) newLine(builder);
        int start = builder.length();
        handleChildren(node, builder, spanStack);
        int end = builder.length();
        TagNodeHandler handler = handlers.get(name);
        if (handler != null) {
            handler.handleTagNode(node, builder, start, end, spanStack);
        }
        if (name.equals("br")) {
            builder.append('\n');
        } else if (block) {
            newLine(builder);
        }
    }

    private void newLine(SpannableStringBuilder builder) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
            builder.append('\n');
        }
    }
}
