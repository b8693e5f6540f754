/*
 * Checks Tiptap.toHtml end to end. Malformed JSON must fail as one IllegalArgumentException that
 * names its reason and a character offset. Valid documents must render to HTML whose marks,
 * attributes, unknown nodes, placeholders and depth stay within fixed rules. Each case compares
 * the whole output string, so any change of markup, spacing or trailing newline breaks it.
 */
package com.jy.notewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

/** The rules that the export's note bodies go through, by way of Tiptap.toHtml. */
public class TiptapTest {
    /** JSON written with single quotes. */
    private static String html(String json, Tiptap.Resolver resolver) {
        // Swaps every single quote for a double quote before parsing, so an escaped single quote
        // in the Java text, as in the marks test's link, becomes an escaped double quote inside a
        // JSON string.
        return Tiptap.toHtml(json.replace('\'', '"'), resolver);
    }

    private static String html(String json) {
        return html(json, null);
    }

    /**
     * Parses the JSON unchanged and returns either the HTML or the exception's message, so one
     * helper covers failing input and, as in the escapes test, a successful render.
     */
    private static String error(String json) {
        try {
            return Tiptap.toHtml(json, null);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void malformedJsonFailsWholeWithItsReasonAndPlace() {
        // The number after "at" is a character offset into the input: 3 in "{} x" is the x, 7 in
        // {"a":1,} is the closing brace, and empty input fails at 0.
        assertEquals("JSON: trailing data at 3", error("{} x"));
        assertEquals("JSON: key expected at 7", error("{\"a\":1,}"));
        assertEquals("JSON: unexpected character at 3", error("[1,]"));
        assertEquals("JSON: unterminated string at 4", error("\"abc"));
        assertEquals("JSON: bad escape at 3", error("\"\\u12\""));
        assertEquals("JSON: bad escape at 3", error("\"\\uZZZZ\""));
        // 600 opening brackets fail at offset 513, so the nesting limit lies well short of 600.
        assertEquals("JSON: too deep at 513", error("[".repeat(600)));
        assertEquals("JSON: bad number at 3", error("1-2"));
        assertEquals("JSON: unexpected end at 0", error(""));
    }

    @Test
    public void escapesAndNumbersReadRight() {
        // Known escapes decode, an unknown one such as \q keeps only its letter, and a bare text
        // node renders as escaped text with no wrapper.
        assertEquals("a\"b\\c/d\n中q&lt;", error("{\"type\":\"text\",\"text\":\"a\\\"b\\\\c\\/d\\n\\u4e2d\\q<\"}"));
        // Exponents are read, so start 1e1 gives 10; heading levels keep their whole part within
        // 1..6, so 2.9 gives h2 and -1.5E1, that is -15, gives h1.
        assertEquals("<ol start=\"10\"></ol>\n<h2></h2>\n<h1></h1>\n", html("{'type':'doc','content':["
                + "{'type':'orderedList','attrs':{'start':1e1}},{'type':'heading','attrs':{'level':2.9}},"
                + "{'type':'heading','attrs':{'level':-1.5E1}}]}"));
    }

    @Test
    public void marksNestAndPassOnlyTheirAllowLists() {
        // Marks wrap in list order with bold outermost; the javascript: link yields no element,
        // while the https link wraps the text with its quotes written as &quot;.
        assertEquals("<strong><em><a href=\"https://a.b/?q=&quot;x&quot;\">x</a></em></strong>", html("{'type':'text','text':'x','marks':["
                + "{'type':'bold'},{'type':'italic'},{'type':'link','attrs':{'href':'javascript:alert(1)'}},"
                + "{'type':'link','attrs':{'href':'https://a.b/?q=\\'x\\''}}]}"));
        // Only allowed style values pass: red and 1.5em stay, while url(x), a unitless 14,
        // inherit, x;y and expression(x) are dropped, leaving a bare mark or plain text.
        assertEquals("<p><span style=\"color:red;\"><mark style=\"background:#ff0\">a</mark></span>"
                + "<span style=\"font-size:1.5em;\"><mark>b</mark></span>c</p>\n", html("{'type':'paragraph','content':["
                + "{'type':'text','text':'a','marks':[{'type':'textStyle','attrs':{'color':'red','backgroundColor':'url(x)','fontSize':'14'}},"
                + "{'type':'highlight','attrs':{'color':'#ff0'}}]},"
                + "{'type':'text','text':'b','marks':[{'type':'textStyle','attrs':{'color':'inherit','fontSize':'1.5em'}},"
                + "{'type':'highlight','attrs':{'color':'x;y'}}]},"
                + "{'type':'text','text':'c','marks':[{'type':'color','attrs':{'color':'expression(x)'}}]}]}"));
    }

    @Test
    public void unknownNodesBecomeCardsOfTheirVisibleFields() {
        // An unknown block becomes a div card and an unknown inline node a span. The title links
        // to an https url, but a javascript: url appears as text. fileId, localPath, desc and
        // count are left out, an empty type gets a placeholder, and child content renders inside
        // the card.
        assertEquals("<div class=\"card\" data-type=\"fileCard\"><a href=\"https://f/r.pdf\">报告</a><br>Size：2 MB</div>\n"
                + "<p><span class=\"card\" data-type=\"x\">Doc<br>javascript:x</span></p>\n"
                + "<div class=\"card\" data-type=\"\">［未知内容］</div>\n"
                + "<div class=\"card\" data-type=\"callout\"><p>内</p>\n</div>\n", html("{'type':'doc','content':["
                + "{'type':'fileCard','attrs':{'title':'报告','url':'https://f/r.pdf','fileId':'123','localPath':'/x','Size':'2 MB','desc':'说明','count':3}},"
                + "{'type':'paragraph','content':[{'type':'x','attrs':{'title':'Doc','url':'javascript:x'}}]},"
                + "{'type':''},{'type':'callout','content':[{'type':'paragraph','content':[{'type':'text','text':'内'}]}]}]}"));
    }

    @Test
    public void blocksKeepTheirRules() {
        // Levels 0 and 9 clamp to h1 and h6. Here spans show only as numbers above 1, so '3' and
        // rowspan 1 vanish, and checked must be boolean true. The code language loses its spaces
        // and angle brackets, marks inside code drop, and blank latex falls back to Formula.
        assertEquals("<h1></h1>\n<h6 style=\"text-align:center\">t</h6>\n"
                + "<table>\n<tr><th colspan=\"2\"></th><td rowspan=\"2\"></td></tr>\n</table>\n"
                + "<ul class=\"tasks\">\n<li class=\"task\"><input type=\"checkbox\" disabled checked> </li>\n"
                + "<li class=\"task\"><input type=\"checkbox\" disabled> </li>\n</ul>\n"
                + "<pre><code class=\"language-c++x\">a&lt;b</code></pre>\n"
                + "<div class=\"math\">$$ x^2 $$</div>\n<p><code class=\"math\">$a&lt;b$</code></p>\n", html("{'type':'doc','content':["
                + "{'type':'heading','attrs':{'level':0}},{'type':'heading','attrs':{'level':9,'textAlign':'center'},'content':[{'type':'text','text':'t'}]},"
                + "{'type':'table','content':[{'type':'tableRow','content':[{'type':'tableHeader','attrs':{'colspan':2,'rowspan':1}},"
                + "{'type':'tableCell','attrs':{'colspan':'3','rowspan':2}}]}]},"
                + "{'type':'taskList','content':[{'type':'taskItem','attrs':{'checked':true}},{'type':'taskItem','attrs':{'checked':'true'}}]},"
                + "{'type':'codeBlock','attrs':{'language':'c++ <x>'},'content':[{'type':'text','text':'a<b','marks':[{'type':'bold'}]}]},"
                + "{'type':'blockMath','attrs':{'latex':'  ','Formula':'x^2'}},"
                + "{'type':'paragraph','content':[{'type':'inlineMath','content':[{'type':'text','text':'a<b'}]}]}]}"));
    }

    @Test
    public void imagesAndReferencesWithoutATargetGivePlaceholders() {
        String doc = "{'type':'doc','content':[{'type':'image','attrs':{'src':'/x.png'}},"
                + "{'type':'paragraph','content':[{'type':'noteReferenceText','attrs':{'title':''}}]}]}";
        String missing = "<p class=\"missing\">［图片未导出］</p>\n<p><span class=\"ref\">笔记</span></p>\n";
        assertEquals(missing, html(doc));
        Tiptap.Resolver none = new Tiptap.Resolver() {
            @Override
            public String image(Map<String, Object> attrs) {
                return null;
            }

            @Override
            public String note(Map<String, Object> attrs) {
                return null;
            }
        };
        // A resolver returning null for both gives the same placeholders as having no resolver.
        assertEquals(missing, html(doc, none));
    }

    @Test
    public void nodesPastTheDepthLimitAreDropped() {
        String json = "{'type':'text','text':'深'}";
        for (int i = 0; i < 70; i++) json = "{'type':'blockquote','content':[" + json + "]}";
        String out = html(json);
        assertFalse(out.contains("深"));
        // Of seventy nested blockquotes 65 are kept and the text is dropped; split with limit -1
        // keeps trailing empty parts, so parts minus one counts each occurrence.
        assertEquals(65, out.split("<blockquote>", -1).length - 1);
    }
}
