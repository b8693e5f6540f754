// Stand-in for the notes app's share-image renderer (outside code, in the notes app's process), which
// PaperShare finds by name: it draws the app's own footer and computes a page's height.
package com.nearme.note.activity.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class SimpleStyleRenderer {
    public enum AspectRatio { RATIO_3_4, RATIO_1_1, FLOWING }

    /** What a page shows; its string form ends with the watermark flag. */
    public static final class PageArgs {
        private final String title;
        private final boolean showWatermark;

        public PageArgs(String title, boolean showWatermark) {
            this.title = title;
            this.showWatermark = showWatermark;
        }

        @Override
        public String toString() {
            return "PageArgs(title=" + title + ", showWatermark=" + showWatermark + ")";
        }
    }

    private final Context context;

    public SimpleStyleRenderer(Context context) {
        this.context = context;
    }

    /** The app's own footer: its name, and the recorder when there is one. */
    public void drawWatermark(Canvas canvas, float top, float width, String recorder) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff8a8a8a);
        paint.setTextSize(12f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("来自便签", width / 2f, top + 44f * density, paint);
        if (recorder != null && !recorder.isEmpty()) {
            canvas.drawText("记录人：" + recorder, width / 2f, top + 60f * density, paint);
        }
    }

    /** Fixed ratios follow the width; a flowing page is its content plus the footer, or a tail. */
    public int calculatePageHeightPx(PageArgs args, AspectRatio ratio, int widthPx, int contentPx) {
        float density = context.getResources().getDisplayMetrics().density;
        if (ratio == AspectRatio.RATIO_3_4) return widthPx * 4 / 3;
        if (ratio == AspectRatio.RATIO_1_1) return widthPx;
        int footer = Math.round((args.showWatermark ? 106f : 32f) * density);
        return Math.max(contentPx + footer, Math.round(216f * density));
    }
}
