/*
 * A card list item that presents itself to accessibility services as a checkable Switch. Its
 * checked state is whatever was last passed to setOn.
 */
package com.jy.notewatermark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

import com.google.android.material.listitem.ListItemCardView;

public final class SwitchItem extends ListItemCardView {
    private boolean on;

    public SwitchItem(Context context) {
        super(context);
    }

    public SwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchItem(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Only stores the flag; nothing is redrawn or announced from here.
     */
    void setOn(boolean value) {
        on = value;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(on);
    }
}
