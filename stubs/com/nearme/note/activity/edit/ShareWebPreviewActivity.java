// Stand-in for the notes app's share web page (outside code, in the notes app's process): an Activity
// holding a WebView with the page whose footer PaperShare styles.
package com.nearme.note.activity.edit;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class ShareWebPreviewActivity extends Activity {
    static final String PAGE = "<div class=\"share-page\"><div class=\"note\">便签内容</div>"
            + "<div class=\"share-watermark\"><span class=\"share-watermark__brand-mark\">●</span>"
            + "<span class=\"share-watermark__brand-text\">便签</span></div>"
            + "<div class=\"share-page__tail-reserve\"></div></div>";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.loadDataWithBaseURL(null, PAGE, "text/html", "utf-8", null);
        root.addView(web);
        setContentView(root);
    }
}
