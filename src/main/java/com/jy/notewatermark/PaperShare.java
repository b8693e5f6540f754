/*
 * Restyles a host app's note-sharing output in two places. It hooks a renderer class's
 * footer-drawing and page-height methods, and it hooks Activity.onResume to inject CSS and script
 * into a web share preview. Every hook reads FooterConfig through Main.readConfig and picks one of
 * three modes: custom text, hidden footer or blank footer. Two weak maps share the WATCHED lock:
 * one records which activities are being polled, the other the mode last logged for each.
 */
package com.jy.notewatermark;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class PaperShare {
    private static final String RENDERER = "com.nearme.note.activity.edit.SimpleStyleRenderer";
    private static final String WEB_SHARE = "com.nearme.note.activity.edit.ShareWebPreviewActivity";
    /**
     * The footer height minus the tail padding (106 - 32 = 74 dp) is what a hidden-footer page
     * gives back.
     */
    private static final float FOOTER_DP = 106f;
    private static final float TAIL_PAD_DP = 32f;
    private static final float MIN_PAGE_DP = 216f;
    private static final float MARGIN_DP = 24f;
    private static final long REFRESH_MS = 1000L;
    /**
     * Weak keys let entries vanish once an activity is no longer referenced, so neither map holds
     * a finished screen.
     */
    private static final WeakHashMap<Activity, Boolean> WATCHED = new WeakHashMap<>();
    private static final WeakHashMap<Activity, String> LAST = new WeakHashMap<>();

    private PaperShare() {
    }

    /**
     * Each installer logs and swallows its own failure, so one missing target does not stop the
     * other hook.
     */
    static void install(XposedInterface xi, ClassLoader cl) {
        hookSimpleStyle(xi, cl);
        hookWebShare(xi);
    }

    private static void hookSimpleStyle(XposedInterface xi, ClassLoader cl) {
        Class<?> clazz;
        try {
            clazz = cl.loadClass(RENDERER);
        } catch (Throwable error) {
            Main.log("simple share style not found: " + error);
            return;
        }
        Method footer = null;
        Method pageHeight = null;
        // Footer drawing is matched by exact signature, but the page-height method only by name,
        // four parameters and an int return; if several candidates match, the last one scanned
        // wins.
        for (Method method : clazz.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals("drawWatermark") && parameters.length == 4
                    && parameters[0] == Canvas.class && parameters[1] == float.class
                    && parameters[2] == float.class && parameters[3] == String.class)
                footer = method;
            else if (method.getName().equals("calculatePageHeightPx") && parameters.length == 4
                    && method.getReturnType() == int.class)
                pageHeight = method;
        }
        if (footer != null) {
            try {
                // The original is never called via proceed, so the stock footer is skipped in
                // every mode; only custom mode draws a replacement.
                xi.hook(footer).setId("simpleFooter").intercept(new XposedInterface.Hooker() {
                    @Override
                    public Object intercept(XposedInterface.Chain chain) throws Throwable {
                        FooterConfig config = Main.readConfig(contextOf(chain.getThisObject()));
                        if (config.custom()) drawCustom(chain, config.watermarkText);
                        return null;
                    }
                });
                Main.log("hooked " + footer);
            } catch (Throwable error) {
                Main.log("could not hook the simple footer: " + error);
            }
        }
        if (pageHeight != null) {
            try {
                xi.hook(pageHeight).setId("simpleHeight").intercept(new XposedInterface.Hooker() {
                    @Override
                    public Object intercept(XposedInterface.Chain chain) throws Throwable {
                        // The original height is computed first and then trimmed only when the
                        // footer is hidden, the render arguments show a watermark and the aspect
                        // ratio is free-flowing.
                        Object result = chain.proceed();
                        try {
                            FooterConfig config = Main.readConfig(contextOf(chain.getThisObject()));
                            if (!config.hidden() || !carriesFooter(chain.getArg(0))
                                    || !isFlowing(chain.getArg(1))) return result;
                            float density = density(chain.getThisObject());
                            int natural = (Integer) result;
                            // Drop the footer space, keeping the tail padding and a minimum page height.
                            int cutBack = Math.round((FOOTER_DP - TAIL_PAD_DP) * density);
                            int floor = Math.round(MIN_PAGE_DP * density);
                            return Math.max(natural - cutBack, floor);
                        } catch (Throwable error) {
                            Main.log("could not trim the simple page: " + error);
                            // On any failure the untouched original height is returned, so the
                            // page never shrinks by mistake.
                            return result;
                        }
                    }
                });
                Main.log("hooked " + pageHeight);
            } catch (Throwable error) {
                Main.log("could not hook the simple page height: " + error);
            }
        }
    }

    // Reads the watermark flag from the argument's string form.
    private static boolean carriesFooter(Object args) {
        // This is true only when the string form ends exactly with that text; null, or a different
        // toString layout, yields false and leaves the height alone.
        return args != null && String.valueOf(args).endsWith("showWatermark=true)");
    }

    /**
     * Any enum constant other than the two fixed ratios counts as flowing, so fixed-ratio pages
     * keep their height; a non-enum argument is treated as fixed.
     */
    private static boolean isFlowing(Object aspect) {
        if (!(aspect instanceof Enum)) return false;
        String ratio = ((Enum<?>) aspect).name();
        return !ratio.equals("RATIO_3_4") && !ratio.equals("RATIO_1_1");
    }

    /**
     * Arguments arrive as canvas, top, width and recorder name, matching the signature filter; the
     * casts unbox the floats.
     */
    private static void drawCustom(XposedInterface.Chain chain, String text) {
        Canvas canvas = (Canvas) chain.getArg(0);
        float top = (Float) chain.getArg(1);
        float width = (Float) chain.getArg(2);
        String recorder = (String) chain.getArg(3);
        float density = density(chain.getThisObject());
        // The margin also sets the rule's vertical offset. At density 2, left = 48 px and the rule
        // runs from x = 48 to width − 48 at y = top + 48. Text baselines sit at top + 44 dp and
        // top + 60 dp.
        float left = MARGIN_DP * density;
        Paint rule = new Paint();
        rule.setColor(0x1a000000);
        rule.setStrokeWidth(0.6f * density);
        canvas.drawLine(left, top + left, width - left, top + left, rule);
        TextPaint paint = new TextPaint();
        paint.setColor(0x8a000000);
        paint.setTextSize(12f * density);
        paint.setAntiAlias(true);
        // Text is cut with an ellipsis to fit between both margins, then centred by subtracting
        // its measured width from the full width.
        CharSequence label = TextUtils.ellipsize(text, paint, width - left * 2f, TextUtils.TruncateAt.END);
        canvas.drawText(label, 0, label.length(),
                (width - paint.measureText(label, 0, label.length())) / 2f,
                top + 44f * density, paint);
        // The second line appears only when the recorder name has non-blank text.
        if (recorder != null && !recorder.trim().isEmpty()) {
            CharSequence line = TextUtils.ellipsize("\u8bb0\u5f55\u4eba\uff1a" + recorder, paint,
                    width - left * 2f, TextUtils.TruncateAt.END);
            canvas.drawText(line, 0, line.length(),
                    (width - paint.measureText(line, 0, line.length())) / 2f,
                    top + 60f * density, paint);
        }
    }

    private static float density(Object owner) {
        Context context = contextOf(owner);
        // System resources give a fallback density when the owner has no readable context field.
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }

    private static Context contextOf(Object owner) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses; any
            // failure yields null.
            Field field = owner.getClass().getDeclaredField("context");
            field.setAccessible(true);
            return (Context) field.get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void hookWebShare(XposedInterface xi) {
        try {
            // Hooking the base Activity method catches resumes of every activity in the process,
            // so the exact class-name check decides which one is watched.
            Method resume = Activity.class.getDeclaredMethod("onResume");
            xi.hook(resume).setId("shareWeb").intercept(new XposedInterface.Hooker() {
                @Override
                public Object intercept(XposedInterface.Chain chain) throws Throwable {
                    Object result = chain.proceed();
                    Object owner = chain.getThisObject();
                    if (owner.getClass().getName().equals(WEB_SHARE)) watch((Activity) owner);
                    return result;
                }
            });
            Main.log("hooked " + resume);
        } catch (Throwable error) {
            Main.log("could not hook the web share: " + error);
        }
    }

    private static void watch(Activity host) {
        synchronized (WATCHED) {
            // put returns the previous value, so a repeated resume finds a non-null entry and does
            // not start a second polling loop.
            if (WATCHED.put(host, Boolean.TRUE) != null) return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // The runnable re-posts itself every REFRESH_MS on the main thread. It stops and clears
        // the entry once the activity is finishing or destroyed, which lets a later resume start a
        // fresh loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (host.isFinishing() || host.isDestroyed()) {
                    synchronized (WATCHED) {
                        WATCHED.remove(host);
                    }
                    return;
                }
                feed(host);
                handler.postDelayed(this, REFRESH_MS);
            }
        });
        Main.log("watching the share page");
    }

    /**
     * Each tick searches the window again for the first WebView. If none is attached yet, the tick
     * does nothing and the next tick tries again.
     */
    private static void feed(Activity activity) {
        try {
            View root = activity.getWindow().getDecorView();
            WebView web = findWebView(root, 0);
            if (web == null) return;
            FooterConfig config = Main.readConfig(activity);
            // Custom takes precedence over hidden; blank is the remaining case.
            String mode = config.custom() ? "custom" : config.hidden() ? "hidden" : "blank";
            web.evaluateJavascript(script(config), null);
            String old;
            synchronized (WATCHED) {
                // The previous mode is swapped under the same lock, so the once-per-second feed
                // logs only when the mode actually changes.
                old = LAST.put(activity, mode);
            }
            if (!mode.equals(old)) Main.log("share page styled: " + mode);
        } catch (Throwable error) {
            Main.log("could not feed the share page: " + error);
        }
    }

    private static WebView findWebView(View node, int depth) {
        if (node instanceof WebView) return (WebView) node;
        // Depth is capped at 24 levels, and the search is depth-first, returning the first match.
        if (!(node instanceof ViewGroup) || depth > 24) return null;
        ViewGroup group = (ViewGroup) node;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = findWebView(group.getChildAt(i), depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The script is safe to run repeatedly. The style element is found by id and its text replaced
     * each call, and the apply function plus its MutationObserver are installed only on the first
     * run. Later runs just swap the config and reapply.
     */
    static String script(FooterConfig config) {
        String mode = config.custom() ? "custom" : config.hidden() ? "hidden" : "blank";
        String style;
        if (config.custom()) {
            style = ".share-watermark__brand-mark{display:none!important}";
        } else if (config.hidden()) {
            style = ".share-watermark{display:none!important}"
                    + ".share-page{--share-watermark-height:0px!important}"
                    + ".share-page__tail-reserve{height:0!important}";
        } else {
            style = ".share-watermark{visibility:hidden!important}";
        }
        // JSONObject.quote turns the mode, text and CSS into escaped JavaScript string literals.
        // Custom mode rewrites the brand text whenever the DOM changes; hidden mode removes the
        // watermark and zeroes its reserved height; blank mode hides it but keeps its space.
        return "(function(){try{"
                + "window.__nwCfg={mode:" + JSONObject.quote(mode) + ",text:" + JSONObject.quote(config.watermarkText) + "};"
                + "var st=document.getElementById('nw-style');"
                + "if(!st){st=document.createElement('style');st.id='nw-style';"
                + "(document.head||document.documentElement).appendChild(st);}"
                + "st.textContent=" + JSONObject.quote(style) + ";"
                + "if(window.__nwApply){window.__nwApply();return;}"
                + "window.__nwApply=function(){var c=window.__nwCfg;if(c.mode!=='custom')return;"
                + "var n=document.querySelectorAll('.share-watermark__brand-text');"
                + "for(var i=0;i<n.length;i++){if(n[i].textContent!==c.text)n[i].textContent=c.text;}};"
                + "new MutationObserver(function(){window.__nwApply();})"
                + ".observe(document.documentElement,{childList:true,subtree:true,characterData:true});"
                + "window.__nwApply();"
                + "}catch(e){}})();";
    }
}
