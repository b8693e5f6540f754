/*
 * Turns a TipTap/ProseMirror JSON note body into an HTML fragment. toHtml first parses the text
 * with the nested Json reader into Maps, Lists, Doubles, Strings, Booleans and nulls, then hands
 * the root to a Renderer that walks the tree recursively and appends everything to one
 * StringBuilder. Node text goes through ExportKit.escape, and JSON values that land in attributes
 * pass allow-list patterns or attribute() first. Any node type without its own case becomes a card
 * listing its readable string attributes. The Resolver, which may be null, supplies image sources
 * and note-link targets.
 */
package com.jy.notewatermark;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Rendering for note bodies stored as TipTap/ProseMirror JSON.
 * Generic inline references and cards stay visible. Visual formatting uses inline styles.
 */
final class Tiptap {

    /**
     * Depth cap shared by the renderer and the plain-text collector: nodes more than 64 levels
     * below the root are dropped without output, separately from the parser's own limit of 512.
     */
    private static final int MAX_DEPTH = 64;
    /** Names and forms accepted from note content before they can enter HTML. */
    private static final Pattern SAFE_COLOR =
            Pattern.compile("#[0-9a-fA-F]{3,8}|(?:rgb|hsl)a?\\([0-9., %]+\\)|[a-zA-Z]{3,20}");
    /**
     * Always used with matches(), so the whole value must be digits and dots plus a unit: "14px"
     * or "1.5em" pass, while a bare "14" fails and the font size is dropped.
     */
    private static final Pattern SAFE_SIZE =
            Pattern.compile("[0-9.]+(?:px|em|rem|pt|%)");
    private static final Pattern SAFE_HREF = Pattern.compile("(?i)(?:https?:|mailto:|tel:)[^\\s<>]*");

    /** Resolves embedded resources to link targets. */
    interface Resolver {
        /** Returns the image source, or {@code null} when the image is not available. */
        String image(Map<String, Object> attrs);

        /** Returns the link target of a referenced note, or {@code null}. */
        String note(Map<String, Object> attrs);
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Tiptap() {
    }

    /**
     * Parse errors propagate as IllegalArgumentException from Json.fail; nothing is rendered in
     * that case. The buffer is presized to the input length plus some slack, since the HTML is
     * usually of similar size.
     */
    static String toHtml(String json, Resolver resolver) {
        Object root = Json.parse(json);
        StringBuilder out = new StringBuilder(json.length() + 256);
        // The root starts at depth 0; a root that is not a JSON object yields an empty string.
        new Renderer(out, resolver).node(root, 0);
        return out.toString();
    }

    /**
     * Always returns a map, a fresh empty one when attrs is missing or not an object, so callers
     * can read keys without null checks.
     */
    private static Map<String, Object> attrs(Map<String, Object> node) {
        Object a = node.get("attrs");
        return a instanceof Map ? (Map<String, Object>) a : new LinkedHashMap<>();
    }

    /** Text alignment is retained only for fixed allowed values. */
    private static String alignment(Map<String, Object> node) {
        // A non-string value becomes "" and matches nothing; "left" or any other value also yields
        // no attribute, e.g. "center" gives style="text-align:center".
        String a = string(attrs(node).get("textAlign"));
        return a.equals("center") || a.equals("right") || a.equals("justify")
                ? " style=\"text-align:" + a + "\"" : "";
    }

    /** Color values are allow-listed because they cross from JSON into an HTML attribute. */
    private static String safeColor(Object value) {
        // Value is trimmed before matching; "#f00", "red" and "rgb(0, 0, 0)" pass, while
        // non-strings become "" and fail. "inherit" fits the letter form and is excluded
        // separately; null means the caller omits the property.
        String color = string(value).trim();
        return SAFE_COLOR.matcher(color).matches() && !color.equalsIgnoreCase("inherit") ? color : null;
    }

    /** Extracts the formula while falling back to recognisable text. */
    private static String math(Map<String, Object> node) {
        // Keys are tried in this order and matched case-insensitively; if none holds a non-blank
        // string, the node's visible text from plain() is used instead.
        String text = firstText(attrs(node), new String[]{"latex", "formula", "text", "content"});
        return text.isEmpty() ? plain(node) : text;
    }

    /**
     * Concatenates every text leaf and a newline per hardBreak in document order, ignoring marks
     * and node types.
     */
    private static String plain(Map<String, Object> node) {
        StringBuilder text = new StringBuilder();
        collect(node, text, 0);
        return text.toString();
    }

    /**
     * Non-object entries are skipped and recursion stops past MAX_DEPTH, mirroring the renderer's
     * limit.
     */
    private static void collect(Object value, StringBuilder text, int depth) {
        if (!(value instanceof Map) || depth > MAX_DEPTH) {
            return;
        }
        Map<String, Object> node = (Map<String, Object>) value;
        // A node's own text is appended before its children are visited, so order matches the
        // JSON.
        if ("text".equals(node.get("type"))) {
            text.append(string(node.get("text")));
        } else if ("hardBreak".equals(node.get("type"))) {
            text.append('\n');
        }
        Object content = node.get("content");
        if (content instanceof List) {
            for (Object child : (List<?>) content) {
                collect(child, text, depth + 1);
            }
        }
    }

    /**
     * The outer loop runs over the wanted keys, so key priority wins over map order; e.g. with
     * both "Name" and "title" present, "title" is returned because it comes first in the list.
     */
    private static String firstText(Map<String, Object> node, String[] keys) {
        for (String wanted : keys) {
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(wanted) && entry.getValue() instanceof String) {
                    String value = ((String) entry.getValue()).trim();
                    if (!value.isEmpty()) {
                        return value;
                    }
                }
            }
        }
        // An empty string stands for not found, and callers test isEmpty() rather than null.
        return "";
    }

    /**
     * Internal identifiers are suppressed. Names, titles and URLs still deserve to be seen even when keys differ from
     * the host application's own model.
     */
    private static final String[] HIDDEN_ATTRS = {
            "blockid", "attachid", "filepath", "src", "width", "height", "id", "uuid", "version"
    };

    /** Ordered from most specific to least specific. */
    private static final String[] TITLE_ATTRS = {
            "title", "name", "filename", "label", "summary", "text", "content", "desc", "description"
    };

    /**
     * Expects an already lowercased key, as describe supplies; the suffix rules also catch keys
     * such as "noteid" or "localpath" that are not listed.
     */
    private static boolean isHidden(String key) {
        return isIn(key, HIDDEN_ATTRS) || key.endsWith("id") || key.endsWith("path");
    }

    /**
     * Exact, case-sensitive comparison, so the caller must lowercase first.
     */
    private static boolean isIn(String key, String[] wanted) {
        for (String candidate : wanted) {
            if (candidate.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double quotes become &quot; so the value cannot close the double-quoted attribute it is
     * placed in.
     */
    static String attribute(String value) {
        // Used for every value written inside double quotes: img src and alt, link hrefs and the
        // card data-type.
        return ExportKit.escape(value).replace("\"", "&quot;");
    }

    /**
     * Numbers, booleans, null and nested values all collapse to "", which the callers treat as
     * absent.
     */
    private static String string(Object v) {
        return v instanceof String ? (String) v : "";
    }

    /**
     * Parsed JSON numbers arrive as Double, so intValue truncates (2.9 becomes 2); a string like
     * "3" falls back.
     */
    private static int integer(Object v, int fallback) {
        return v instanceof Number ? ((Number) v).intValue() : fallback;
    }

    /** Strict minimal JSON parser. */
    static final class Json {
        /**
         * input and pos form a single cursor: each reader starts at pos and leaves it just past
         * what it consumed, which is why skip() calls sit between tokens.
         */
        private final String input;
        private int pos;

        private Json(String input) {
            this.input = input;
        }

        /**
         * Accepts exactly one value surrounded by optional whitespace; "{} x" fails with trailing
         * data at offset 3.
         */
        static Object parse(String text) {
            Json json = new Json(text);
            json.skip();
            Object value = json.value(0);
            json.skip();
            if (json.pos != text.length()) {
                throw json.fail("trailing data");
            }
            return value;
        }

        private Object value(int depth) {
            // Bounds recursion so deeply nested input fails with an exception rather than
            // exhausting the stack.
            if (depth > 512) {
                throw fail("too deep");
            }
            if (pos >= input.length()) {
                throw fail("unexpected end");
            }
            // Dispatch is by first character only; anything unrecognised falls to number(), which
            // reports an unexpected character when it consumes nothing.
            char c = input.charAt(pos);
            switch (c) {
                case '{':
                    return object(depth);
                case '[':
                    return array(depth);
                case '"':
                    return string();
                case 't':
                    return literal("true", Boolean.TRUE);
                case 'f':
                    return literal("false", Boolean.FALSE);
                case 'n':
                    return literal("null", null);
                default:
                    return number();
            }
        }

        /**
         * Entered with pos on '{'. A repeated key replaces the earlier value but keeps its
         * original position in the LinkedHashMap.
         */
        private Map<String, Object> object(int depth) {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skip();
            // The empty object is handled here, because inside the loop a key is mandatory; a
            // trailing comma as in {"a":1,} therefore fails with "key expected".
            if (peek('}')) {
                pos++;
                return map;
            }
            while (true) {
                skip();
                if (!peek('"')) {
                    throw fail("key expected");
                }
                String key = string();
                skip();
                expect(':');
                skip();
                map.put(key, value(depth + 1));
                skip();
                if (peek(',')) {
                    pos++;
                    continue;
                }
                // Any character other than ',' or '}' after a member value ends parsing with an
                // error.
                expect('}');
                return map;
            }
        }

        /**
         * Same shape as object(); a trailing comma such as [1,] reaches value() on ']' and fails
         * in number().
         */
        private List<Object> array(int depth) {
            List<Object> list = new ArrayList<>();
            pos++;
            skip();
            if (peek(']')) {
                pos++;
                return list;
            }
            while (true) {
                skip();
                list.add(value(depth + 1));
                skip();
                if (peek(',')) {
                    pos++;
                    continue;
                }
                expect(']');
                return list;
            }
        }

        /**
         * Entered with pos on the opening quote and returns with pos just past the closing one;
         * unescaped characters, control characters included, are copied as they are.
         */
        private String string() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < input.length()) {
                char c = input.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // A backslash as the last character leaves the loop and ends in the
                // unterminated-string error.
                if (pos >= input.length()) {
                    break;
                }
                char escaped = input.charAt(pos++);
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                        out.append(escaped);
                        break;
                    case 'b':
                        out.append('\b');
                        break;
                    case 'f':
                        out.append('\f');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                        if (pos + 4 > input.length()) {
                            throw fail("bad escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(input.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw fail("bad escape");
                        }
                        pos += 4;
                        break;
                    // Escape letters other than those above are kept as the letter itself, e.g. \q
                    // yields q.
                    default:
                        out.append(escaped);
                        break;
                }
            }
            throw fail("unterminated string");
        }

        /**
         * Greedily takes characters from the number alphabet and lets Double.valueOf judge them:
         * "12" becomes 12.0, while "1-2" is consumed whole and rejected as a bad number.
         */
        private Object number() {
            int start = pos;
            while (pos < input.length() && "+-0123456789.eE".indexOf(input.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw fail("unexpected character");
            }
            try {
                return Double.valueOf(input.substring(start, pos));
            } catch (NumberFormatException e) {
                throw fail("bad number");
            }
        }

        /**
         * Only the word itself is checked; "nullx" yields null here and the stray x fails at the
         * next expect or the trailing-data test.
         */
        private Object literal(String word, Object result) {
            if (!input.startsWith(word, pos)) {
                throw fail("unexpected character");
            }
            pos += word.length();
            return result;
        }

        /**
         * Character.isWhitespace accepts more than JSON's four whitespace characters.
         */
        private void skip() {
            while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            return pos < input.length() && input.charAt(pos) == c;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw fail("'" + c + "' expected");
            }
            pos++;
        }

        /**
         * Returns rather than throws so call sites can write throw fail(...); the message carries
         * the current offset.
         */
        private IllegalArgumentException fail(String reason) {
            return new IllegalArgumentException("JSON: " + reason + " at " + pos);
        }
    }


    /**
     * Walks TipTap's node structure while converting only schema-relevant fields. Other properties are ignored rather
     * than copied wholesale into HTML.
     */
    private static final class Renderer {
        /**
         * The single output buffer owned by this renderer; every method appends to it in document
         * order.
         */
        private final StringBuilder out;
        private final Resolver resolver;
        /**
         * Above zero while inside a paragraph or heading; card() uses it to choose span over div
         * so inline content stays inline.
         */
        private int inline;

        Renderer(StringBuilder out, Resolver resolver) {
            this.out = out;
            this.resolver = resolver;
        }

        /**
         * Non-object children and nodes past MAX_DEPTH are dropped; a missing or non-string type
         * becomes "" and reaches the card fallback.
         */
        void node(Object value, int depth) {
            if (!(value instanceof Map) || depth > MAX_DEPTH) {
                return;
            }
            Map<String, Object> node = (Map<String, Object>) value;
            String type = string(node.get("type"));
            switch (type) {
                case "doc":
                    children(node, depth);
                    break;
                case "paragraph":
                    paragraph(node, depth);
                    break;
                case "heading":
                    // Level is clamped to 1 through 6: 9 gives h6, 0 or a missing level gives h1.
                    // The inline counter brackets the heading so nested cards render as spans.
                    int level = Math.max(1, Math.min(6, integer(attrs(node).get("level"), 1)));
                    inline++;
                    block("h" + level, node, depth);
                    inline--;
                    break;
                case "blockquote":
                    block("blockquote", node, depth);
                    break;
                case "bulletList":
                    block("ul", node, depth);
                    break;
                case "orderedList": {
                    // A start of 1 is omitted as the list default; any other integer, zero or
                    // negative included, is written, e.g. 3 gives <ol start="3">.
                    int start = integer(attrs(node).get("start"), 1);
                    out.append(start == 1 ? "<ol>" : "<ol start=\"" + start + "\">");
                    children(node, depth);
                    out.append("</ol>\n");
                    break;
                }
                case "taskList":
                    out.append("<ul class=\"tasks\">\n");
                    children(node, depth);
                    out.append("</ul>\n");
                    break;
                case "taskItem": {
                    // Only a boolean true counts as checked; the string "true" leaves the box
                    // empty.
                    boolean done = Boolean.TRUE.equals(attrs(node).get("checked"));
                    out.append("<li class=\"task\"><input type=\"checkbox\" disabled")
                            .append(done ? " checked" : "").append("> ");
                    children(node, depth);
                    out.append("</li>\n");
                    break;
                }
                case "listItem":
                    out.append("<li>");
                    children(node, depth);
                    out.append("</li>\n");
                    break;
                case "codeBlock":
                    codeBlock(node);
                    break;
                case "blockMath":
                    // The formula is escaped and wrapped in $$ delimiters as literal text.
                    out.append("<div class=\"math\">$$ ").append(ExportKit.escape(math(node))).append(" $$</div>\n");
                    break;
                case "horizontalRule":
                    out.append("<hr>\n");
                    break;
                case "table":
                    out.append("<table>\n");
                    children(node, depth);
                    out.append("</table>\n");
                    break;
                case "tableRow":
                    out.append("<tr>");
                    children(node, depth);
                    out.append("</tr>\n");
                    break;
                case "tableHeader":
                    cell("th", node, depth);
                    break;
                case "tableCell":
                    cell("td", node, depth);
                    break;
                case "image":
                case "imageCard":
                    image(node);
                    break;
                case "noteReferenceText":
                    reference(node);
                    break;
                case "text":
                    text(node);
                    break;
                case "hardBreak":
                    out.append("<br>");
                    break;
                case "inlineMath":
                    out.append("<code class=\"math\">$").append(ExportKit.escape(math(node))).append("$</code>");
                    break;
                default:
                    // Every type without its own case, including an empty one, is shown as a card
                    // so unknown content stays visible.
                    card(type, node, depth);
                    break;
            }
        }

        /**
         * Each level increments depth, which is what MAX_DEPTH is measured against.
         */
        private void children(Map<String, Object> node, int depth) {
            Object content = node.get("content");
            if (content instanceof List) {
                for (Object child : (List<?>) content) {
                    node(child, depth + 1);
                }
            }
        }

        /**
         * Incrementing and decrementing around the children keeps the counter balanced when
         * paragraphs nest inside cards or cells.
         */
        private void paragraph(Map<String, Object> node, int depth) {
            out.append("<p").append(alignment(node)).append(">");
            Object content = node.get("content");
            if (content instanceof List && !((List<?>) content).isEmpty()) {
                inline++;
                children(node, depth);
                inline--;
            } else {
                // An empty TipTap paragraph represents a blank visual line.
                out.append("<br>");
            }
            out.append("</p>\n");
        }

        /**
         * Only ul and blockquote get a newline after the opening tag, since they hold block
         * children; headings keep their inline text on the same line.
         */
        private void block(String tag, Map<String, Object> node, int depth) {
            out.append('<').append(tag).append(alignment(node)).append('>');
            if (tag.equals("ul") || tag.equals("blockquote")) {
                out.append('\n');
            }
            children(node, depth);
            out.append("</").append(tag).append(">\n");
        }

        private void cell(String tag, Map<String, Object> node, int depth) {
            Map<String, Object> a = attrs(node);
            out.append('<').append(tag);
            // Spans of 1 or less, or non-numeric ones, are left out, e.g. colspan 2 gives
            // colspan="2".
            int col = integer(a.get("colspan"), 1);
            int row = integer(a.get("rowspan"), 1);
            if (col > 1) {
                out.append(" colspan=\"").append(col).append('"');
            }
            if (row > 1) {
                out.append(" rowspan=\"").append(row).append('"');
            }
            out.append('>');
            children(node, depth);
            out.append("</").append(tag).append(">");
        }

        private void codeBlock(Map<String, Object> node) {
            // The language keeps only letters, digits and _+#.- so it cannot break out of the
            // class attribute; "objective c" becomes "objectivec". The body comes from plain(), so
            // marks inside code are dropped.
            String lang = string(attrs(node).get("language")).replaceAll("[^A-Za-z0-9_+#.-]", "");
            out.append("<pre><code");
            if (!lang.isEmpty()) {
                out.append(" class=\"language-").append(lang).append('"');
            }
            out.append('>').append(ExportKit.escape(plain(node))).append("</code></pre>\n");
        }

        private void image(Map<String, Object> node) {
            Map<String, Object> a = attrs(node);
            // A null resolver and a null answer both lead to the fixed placeholder paragraph; an
            // empty alt gets a fixed label.
            String src = resolver == null ? null : resolver.image(a);
            if (src == null) {
                out.append("<p class=\"missing\">［图片未导出］</p>\n");
                return;
            }
            String alt = string(a.get("alt"));
            out.append("<p><img src=\"").append(attribute(src)).append("\" alt=\"")
                    .append(attribute(alt.isEmpty() ? "图片" : alt)).append("\"></p>\n");
        }

        private void reference(Map<String, Object> node) {
            Map<String, Object> a = attrs(node);
            String title = string(a.get("title"));
            // Links when the resolver returns a target and falls back to a plain span otherwise;
            // an empty title uses a fixed label in both cases.
            String href = resolver == null ? null : resolver.note(a);
            if (href != null) {
                out.append("<a class=\"ref\" href=\"").append(attribute(href)).append("\">")
                        .append(ExportKit.escape(title.isEmpty() ? "笔记" : title)).append("</a>");
            } else {
                out.append("<span class=\"ref\">").append(ExportKit.escape(title.isEmpty() ? "笔记" : title)).append("</span>");
            }
        }

        private void card(String type, Map<String, Object> node, int depth) {
            Map<String, Object> a = attrs(node);
            // Inside a paragraph or heading the card is a span, elsewhere a div.
            String tag = inline > 0 ? "span" : "div";
            out.append('<').append(tag).append(" class=\"card\" data-type=\"")
                    .append(attribute(type)).append("\">");
            List<String> lines = describe(a);
            Object content = node.get("content");
            boolean nested = content instanceof List && !((List<?>) content).isEmpty();
            // The bracketed type name appears only when there are neither attribute lines nor
            // children; an empty type gets a fixed label.
            if (lines.isEmpty() && !nested) {
                out.append("［").append(ExportKit.escape(type.isEmpty() ? "未知内容" : type)).append("］");
            }
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) out.append("<br>");
                out.append(lines.get(i));
            }
            if (nested) {
                // A br separates the attribute lines from the wrapped children only when both
                // exist.
                if (!lines.isEmpty()) {
                    out.append("<br>");
                }
                // The card may wrap ordinary text that should remain visible.
                children(node, depth);
            }
            // Block cards end with a newline like other block elements; inline ones do not.
            out.append("</").append(tag).append(inline > 0 ? ">" : ">\n");
        }

        /** One line per recognised field: linked title, readable bare link and other named values. */
        private List<String> describe(Map<String, Object> attrs) {
            List<String> lines = new ArrayList<>();
            String title = firstText(attrs, TITLE_ATTRS);
            String url = firstText(attrs, new String[]{"url", "href", "link"});
            if (!title.isEmpty() && SAFE_HREF.matcher(url).matches()) {
                lines.add("<a href=\"" + attribute(url) + "\">" + ExportKit.escape(title) + "</a>");
            } else if (!title.isEmpty()) {
                lines.add(ExportKit.escape(title));
            }
            if (!url.isEmpty() && (title.isEmpty() || !SAFE_HREF.matcher(url).matches())) {
                lines.add(ExportKit.escape(url));
            }
            // Remaining string attributes follow in map order, skipping blank or
            // over-200-character values, hidden keys, the title and URL keys, and values equal to
            // the chosen title or URL; the key keeps its original case.
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                if (!(entry.getValue() instanceof String)) {
                    continue;
                }
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                String value = ((String) entry.getValue()).trim();
                if (value.isEmpty() || value.length() > 200 || isHidden(key) || isIn(key, TITLE_ATTRS)
                        || key.equals("url") || key.equals("href") || key.equals("link")
                        || value.equals(title) || value.equals(url)) {
                    continue;
                }
                lines.add(ExportKit.escape(entry.getKey()) + "：" + ExportKit.escape(value));
            }
            return lines;
        }

        /**
         * Text nodes with empty text produce nothing, not even their marks' tags.
         */
        private void text(Map<String, Object> node) {
            String text = string(node.get("text"));
            if (text.isEmpty()) {
                return;
            }
            List<String> closing = new ArrayList<>();
            Object marks = node.get("marks");
            if (marks instanceof List) {
                for (Object mark : (List<?>) marks) {
                    open(mark, closing);
                }
            }
            out.append(ExportKit.escape(text));
            // Closing tags are written in reverse of opening order so nesting stays balanced:
            // marks [bold, italic] give <strong><em>x</em></strong>.
            for (int i = closing.size() - 1; i >= 0; i--) {
                out.append(closing.get(i));
            }
        }

        /** Every enclosing element is harmless, so unknown or malformed marks only lose their styling. */
        private void open(Object rawMark, List<String> closing) {
            // A mark that is not an object is skipped and adds nothing to the closing list.
            if (!(rawMark instanceof Map)) {
                return;
            }
            Map<String, Object> mark = (Map<String, Object>) rawMark;
            Map<String, Object> a = attrs(mark);
            // Unknown mark types fall to default and add nothing, so the text still appears
            // unstyled.
            switch (string(mark.get("type"))) {
                case "bold":
                    wrap("<strong>", "</strong>", closing);
                    break;
                case "italic":
                    wrap("<em>", "</em>", closing);
                    break;
                case "strike":
                    wrap("<s>", "</s>", closing);
                    break;
                case "underline":
                    wrap("<u>", "</u>", closing);
                    break;
                case "code":
                    wrap("<code>", "</code>", closing);
                    break;
                case "subscript":
                    wrap("<sub>", "</sub>", closing);
                    break;
                case "superscript":
                    wrap("<sup>", "</sup>", closing);
                    break;
                case "textStyle":
                case "color":
                case "backgroundColor":
                    style(a, closing);
                    break;
                case "highlight": {
                    String color = safeColor(a.get("color"));
                    wrap(color == null ? "<mark>" : "<mark style=\"background:" + color + "\">", "</mark>", closing);
                    break;
                }
                case "link": {
                    String href = string(a.get("href"));
                    // A link whose href fails SAFE_HREF is left out and its text appears unlinked.
                    if (SAFE_HREF.matcher(href).matches()) {
                        wrap("<a href=\"" + attribute(href) + "\">", "</a>", closing);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Only allow-listed colour and size values are kept; when none are valid no span is
         * opened, so nothing extra has to be closed.
         */
        private void style(Map<String, Object> a, List<String> closing) {
            StringBuilder css = new StringBuilder();
            String color = safeColor(a.get("color"));
            if (color != null) css.append("color:").append(color).append(';');
            String bg = safeColor(a.get("backgroundColor"));
            if (bg != null) css.append("background:").append(bg).append(';');
            String size = string(a.get("fontSize"));
            if (SAFE_SIZE.matcher(size).matches()) css.append("font-size:").append(size).append(';');
            if (css.length() > 0) {
                wrap("<span style=\"" + css + "\">", "</span>", closing);
            }
        }

        /**
         * The opening tag is written at once and its closing tag is queued for text() to emit in
         * reverse.
         */
        private void wrap(String open, String close, List<String> closing) {
            out.append(open);
            closing.add(close);
        }
    }
}
