/*
 * A TextView that draws its text itself, without calling the base drawing, so that every line but
 * the last fills the measured width. onDraw follows the layout's own line breaks. Lines that
 * cannot be justified are drawn plainly from x = 0, and the rest go to drawJustifiedLine. That
 * method spreads the leftover width evenly into the gaps between characters. The baseline field is
 * shared so the helper draws on the line onDraw is currently at.
 */
package selvitia.com.swarajkriyaapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/*
Details:
    This class is used to justify the text with the screen size .
    */
public class JustifyTextView extends TextView {

    /**
     * The full measured width, refreshed on each draw; justified lines are stretched to it
     * starting from x = 0.
     */
    private int viewWidth;
    /**
     * The y position of the line being drawn. It starts at the text size and grows by one line
     * spacing per line.
     */
    private int baseline;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       /*
       This method is used to draw the screen part .
        */

        TextPaint textPaint = this.getPaint();
        textPaint.setColor(this.getCurrentTextColor());
        // Copies the view's current colour and state into the paint, because the text is drawn by
        // hand.
        textPaint.drawableState = this.getDrawableState();

        viewWidth = this.getMeasuredWidth();
        String text = this.getText().toString();

        baseline = 0;
        baseline += this.getTextSize();

        Layout layout = this.getLayout();
        // Before the first layout pass there are no line breaks, so nothing is drawn.
        if (layout == null) {
            return;
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height, rounded up. For
        // example, -30.2 and 7.9 give 39.
        int heightOfLines = (int) Math.ceil(fm.descent - fm.ascent);

        // Applies the view's line spacing settings. With a multiplier of 1.2 and no extra, 39
        // becomes 46 after truncation.
        int spacing = (int) (heightOfLines * layout.getSpacingMultiplier() + layout.getSpacingAdd());

        for (int i = 0; i < layout.getLineCount(); i++) {

            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            // The natural width of the line, before any stretching.
            float width = Layout.getDesiredWidth(text, start, end, this.getPaint() /* TextPaint instance */);
            String lineString = text.substring(start, end);

            // The last line, and any line ending in '\n', is drawn at natural width.
            if (isJustifiable(lineString) && i < layout.getLineCount() - 1) {
                drawJustifiedLine(canvas, start, lineString, width);
            } else {
                canvas.drawText(lineString, 0, baseline, textPaint);
            }

            baseline += spacing;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private boolean isJustifiable(String text) {
  /*     This method is used to show which text is justified
  */
        if (text == null || text.length() == 0 || text.charAt(text.length() - 1) == '\n') {
            // Empty lines and lines ending in a newline are not stretched.
            return false;
        }
        return true;
    }

    private boolean startsWithIndent(int start, String line) {

   /*
     This method is used to Start  the text with separated characters and also the text should be greater than 3
      */

        if (line.length() > 3 && line.charAt(0) == ' ' && line.charAt(1) == ' ') {
            // True only for lines longer than three characters that begin with two spaces.
            return true;
        }
        return false;
    }

    private void drawJustifiedLine(Canvas canvas, int start, String string, float width) {
        float charWidth = 0;
        float x = 0;

      /*
        This method is used to draw the justified text using the canvas
         */
        if (startsWithIndent(start, string)) {
            // The two-space indent is drawn at natural width, and only the rest of the line is
            // stretched.
            final String INDENT = "  ";
            canvas.drawText(INDENT, x, baseline, this.getPaint());
            x += Layout.getDesiredWidth(INDENT, this.getPaint());
            string = string.substring(2);
        }

        // The gaps sit between neighbouring characters, so there is one fewer gap than characters.
        int gapCount = string.length() - 1;
        int i = 0;

        // Two leading characters with code 12288 are drawn together at natural width, and
        // stretching starts after them.
        if (string.length() > 2 && string.charAt(0) == 12288 && string.charAt(1) == 12288) {
            String leadingSpaces = string.substring(0, 2);
            charWidth = Layout.getDesiredWidth(leadingSpaces, this.getPaint());
            canvas.drawText(leadingSpaces, x, baseline, this.getPaint());
            x += charWidth;
            i = 2;
        }

        // The extra space per gap. A 300 px view, a 270 px line and 11 characters give 10 gaps of
        // 3 px each.
        charWidth = (viewWidth - width) / gapCount;
        for (; i < string.length(); i++) {
            String c = String.valueOf(string.charAt(i));
            float cw = Layout.getDesiredWidth(c, this.getPaint());
            canvas.drawText(c, x, baseline, this.getPaint());
            // The next character starts after this one's width plus the extra gap.
            x += cw + charWidth;
        }
    }
}
