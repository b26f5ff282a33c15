package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpanCompat extends ClickableSpan {
    private final androidx.core.view.accessibility.AccessibilityNodeInfoCompat info;
    private final int actionId;
    private final int spanId;

    public AccessibilityClickableSpanCompat(
            int originalClickableSpanId, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info, int accessibilityActionId) {
        spanId = originalClickableSpanId;
        this.info = info;
        actionId = accessibilityActionId;
    }

    /**
     * Each click builds a fresh Bundle holding only this span's id, then passes it to
     * performAction with the action id given at construction.
     */
    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        info.performAction(actionId, args);
    }
}
