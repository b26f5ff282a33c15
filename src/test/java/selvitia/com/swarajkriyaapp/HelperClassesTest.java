/*
 * Covers three small helpers under Robolectric. One test checks how JustifyTextView draws a
 * wrapped paragraph, and one checks the span id and action that AccessibilityClickableSpanCompat
 * passes on click. The last checks SystemClock and the generated DataBinderMapperImpl. The justify
 * test records every drawText call through a Canvas subclass instead of rendering pixels.
 */
package selvitia.com.swarajkriyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.accessibility.AccessibilityClickableSpanCompat;
import app.clock.SystemClock;
import selvitia.com.swarajkriyaapp.ui.JustifyTextView;

@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    /**
     * Native graphics mode makes Paint measure real glyph widths, which the width check below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void justifiedLinesReachTheViewWidthAndKeepTheirFirstLetter() {
        JustifyTextView view = new JustifyTextView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        view.setText("  Indented first line of a paragraph that is long enough to wrap over several lines of text.");
        // An exact width of 300 pixels and an unspecified height, so the text wraps and the view
        // takes whatever height its lines need.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 300, view.getMeasuredHeight());
        assertTrue("wraps", view.getLayout().getLineCount() > 1);

        List<String> texts = new ArrayList<>();
        List<Float> ends = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                // Stores each piece's right edge as its x plus its measured width.
                ends.add(x + Layout.getDesiredWidth(text, view.getPaint()));
            }
        });
        assertEquals("  ", texts.get(0));
        assertEquals("I", texts.get(1));
        // The first line is spread so that its last character ends at the view's width.
        String firstLine = view.getText().toString().substring(0, view.getLayout().getLineEnd(0));
        // The 1f delta allows a pixel of rounding when that draw call's right edge is compared
        // with 300.
        int last = firstLine.length() - 2;
        assertEquals(300f, ends.get(last), 1f);
    }

    @Test
    public void clickingTheSpanPerformsTheActionWithItsId() {
        int[] action = new int[1];
        Bundle[] args = new Bundle[1];
        AccessibilityNodeInfoCompat node = new AccessibilityNodeInfoCompat(AccessibilityNodeInfo.obtain()) {
            @Override
            public boolean performAction(int a, Bundle b) {
                action[0] = a;
                args[0] = b;
                return true;
            }
        };
        // Id 7 and action 42 go in; a click must call performAction with 42 and store 7 under the
        // span-id key.
        new AccessibilityClickableSpanCompat(7, node, 42).onClick(null);
        assertEquals(42, action[0]);
        assertEquals(7, args[0].getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void clockAndBindingMapper() {
        long before = System.currentTimeMillis();
        long now = SystemClock.getInstance().currentTimeMillis();
        // now is bracketed by two System.currentTimeMillis reads, so SystemClock must return the
        // system time.
        assertTrue(now >= before && now <= System.currentTimeMillis());
        assertTrue(new DataBinderMapperImpl().collectDependencies().get(0)
                instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}
