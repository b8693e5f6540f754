/*
 * Pins down what Release reads from two sources: a list of releases with tagName and
 * releaseAssets, and a single release in GitHub's REST format. It also covers the fromJson and
 * toJson round trip, and the markdown conversion with its summary and body. The JSON is built
 * inline, so each expected string records one rule about which release or link is kept and which
 * is dropped.
 */
package com.jy.notewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the updater reads from the two release sources. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {
    /**
     * A release entry as the list source shapes it, with the given assets in order.
     */
    private static JSONObject release(String tag, JSONObject... assets) throws Exception {
        return new JSONObject().put("tagName", tag).put("releaseAssets", new JSONArray(assets));
    }

    /**
     * One asset with a download link, an original link and a size in bytes.
     */
    private static JSONObject asset(String name, String url, String original, long size) throws Exception {
        return new JSONObject().put("name", name).put("downloadUrl", url).put("originalDownloadUrl", original).put("size", size);
    }

    @Test
    public void repositoryGivesTheNewestUsableRelease() throws Exception {
        JSONObject good = asset("a.apk", "https://d/a.apk", "", 10);
        JSONArray releases = new JSONArray()
                .put(release("9-2.0", good).put("isDraft", true))
                .put(release("8-1.9", good).put("isPrerelease", true))
                .put(release("v7", good))
                .put(release("6-1.6", asset("a.apk", "https://d/a.apk", "", 0), good))
                .put(release("5-1.4", asset("notes.txt", "https://d/n", "", 1), asset("a.apk", "http://d/a.apk", "https://o/a.apk", 10), good))
                .put(release("5-1.5", good));
        // Draft, prerelease and a tag without a code-version form are skipped. So is 6-1.6, whose
        // first apk asset has size 0. 5-1.4 wins over the later 5-1.5 with the same code; the
        // notes.txt asset before it is passed over.
        Release newest = Release.parse(new JSONObject().put("releases", releases).toString());
        // Its download link is http, so the url is the https original link and the fallback is
        // empty.
        assertEquals("5-1.4 1.4 5 https://o/a.apk  10", newest.tag + " " + newest.version + " " + newest.code + " "
                + newest.url + " " + newest.fallback + " " + newest.size);
        Release both = Release.parse(new JSONObject().put("releases", new JSONArray()
                .put(release("4-1.3", asset("a.apk", "https://d/a.apk", "http://127.0.0.1:9/a.apk", 10)))).toString());
        // Here the https download link is the url, and the original link becomes the fallback.
        assertEquals("https://d/a.apk http://127.0.0.1:9/a.apk", both.url + " " + both.fallback);
        assertNull(Release.parse("{}"));

        Release copy = Release.fromJson(newest.toJson());
        assertEquals(newest.toJson(), copy.toJson());
        // The same fields plus size:1 parse in notes() below, so the missing size is what makes
        // this null.
        assertNull(Release.fromJson("{\"tag\":\"1-1\",\"version\":\"1\",\"code\":1,\"url\":\"https://d\"}"));
        assertNull(Release.fromJson("not json"));
    }

    @Test
    public void gitHubGivesItsLatestReleaseOrNothing() throws Exception {
        String apk = "{\"name\":\"a.apk\",\"browser_download_url\":\"https://g/a.apk\",\"size\":7}";
        Release latest = Release.parseGitHub("{\"tag_name\":\"3-1.2\",\"body\":\"- 新增\",\"html_url\":\"https://g/r\","
                + "\"published_at\":\"2024-05-01T08:30:00Z\",\"assets\":[{\"name\":\"a.txt\"}," + apk + "]}");
        // The tag 3-1.2 splits into code 3 and version 1.2, and the markdown body becomes a list.
        assertEquals("3 1.2 https://g/a.apk  7 https://g/r 1714552200000 <ul>\n<li>新增</li>\n</ul>", latest.code + " "
                + latest.version + " " + latest.url + " " + latest.fallback + " " + latest.size + " " + latest.page + " "
                + latest.published + " " + latest.notes);
        assertEquals("", Release.parseGitHub("{\"tag_name\":\"3-1.2\",\"body\":null,\"assets\":[" + apk + "]}").notes);
        assertNull(Release.parseGitHub("{\"tag_name\":\"3-1.2\",\"draft\":true,\"assets\":[" + apk + "]}"));
        assertNull(Release.parseGitHub("{\"tag_name\":\"3-1.2\",\"prerelease\":true,\"assets\":[" + apk + "]}"));
        assertNull(Release.parseGitHub("{\"tag_name\":\"latest\",\"assets\":[" + apk + "]}"));
        // An http link on the first apk asset rejects the release, even though a later apk asset
        // has an https link.
        assertNull(Release.parseGitHub("{\"tag_name\":\"3-1.2\",\"assets\":[{\"name\":\"a.apk\","
                + "\"browser_download_url\":\"http://g/a.apk\",\"size\":7}," + apk + "]}"));
    }

    @Test
    public void notesBecomeHtmlAndASummary() {
        // Adjacent lines join with a space, markup inside the text is escaped, "-" and "*" items
        // share one list, a blank line starts a new list, and seven # still give h6.
        assertEquals("<h1>标题</h1>\n<p>第一行 第二行 <strong>粗</strong> <code>代码</code> &lt;b&gt;&amp;</p>\n"
                        + "<ul>\n<li>甲</li>\n<li>乙</li>\n</ul>\n<ul>\n<li>丙</li>\n</ul>\n<h6>七</h6>",
                Release.markdown("# 标题\n第一行\n第二行 **粗** `代码` <b>&\n\n- 甲\n* 乙\n\n- 丙\n####### 七"));
        // The summary joins the h3 headings with " · " and strips inner tags; the heading without
        // a colon is left out, as are the h2 and the paragraph.
        assertEquals("新增：导出 · 修复：页脚", notes("<h2>1.1</h2><h3>新增：导出</h3><h3>说明</h3><h3>修复：<b>页脚</b></h3><p>段落</p>").summary());
        // With no qualifying heading, the first paragraph serves as the summary.
        assertEquals("段落", notes("<h3>说明</h3><p>段落</p><p>其后</p>").summary());
        assertEquals("", notes("<h3>说明</h3>").summary());
        // The body drops leading whitespace and the h2 version heading.
        assertEquals("<p>正文</p>", notes(" <h2>1.1</h2>\n<p>正文</p>").body());
    }

    /**
     * Wraps the given HTML as the notes of an otherwise minimal release that fromJson accepts.
     */
    private static Release notes(String html) {
        return Release.fromJson("{\"tag\":\"1-1\",\"version\":\"1\",\"code\":1,\"url\":\"https://d\",\"size\":1,\"notes\":"
                + JSONObject.quote(html) + "}");
    }
}
