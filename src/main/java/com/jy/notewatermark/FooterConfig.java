package com.jy.notewatermark;

import android.content.SharedPreferences;

/**
 * The footer settings as the hook side reads them. Nothing published yet means blank: no text, space
 * kept.
 */
final class FooterConfig {
    final String watermarkText;
    final boolean keepBlankSpace;

    FooterConfig(String watermarkText, boolean keepBlankSpace) {
        this.watermarkText = watermarkText;
        this.keepBlankSpace = keepBlankSpace;
    }

    /** A null preferences object reads as nothing published. */
    static FooterConfig from(SharedPreferences prefs) {
        if (prefs == null) return new FooterConfig("", true);
        return new FooterConfig(prefs.getString("watermark_text", ""), prefs.getBoolean("keep_blank_space", true));
    }

    boolean custom() {
        return !watermarkText.trim().isEmpty();
    }

    /** Custom takes precedence over hidden. */
    boolean hidden() {
        return !keepBlankSpace && !custom();
    }
}
