/*
 * Holds text settings that setup writes onto a Paint which other styles may also configure. setup
 * must therefore run right before the text is drawn, or settings left by an earlier style would
 * remain.
 */
package org.welvovan.common.view.graph;

import android.graphics.Paint;

/**
 * Colour, size, alignment and weight of label text; setup applies them to the shared paint.
 */
public class LabelStyle
{
    private final Paint paint;
    public int color;
    public float fontSize;
    public Paint.Align horzAlign;
    public boolean boldFont;

    public LabelStyle(Paint paint, int color, float fontSize)
    {
        // Defaults to left alignment and normal weight.
        this(paint, color, fontSize, Paint.Align.LEFT, false);
    }

    public LabelStyle(Paint paint, int color, float fontSize, Paint.Align horzAlign, boolean boldFont)
    {
        this.paint = paint;
        this.color = color;
        this.fontSize = fontSize;
        this.horzAlign = horzAlign;
        this.boldFont = boldFont;
    }

    public void setup()
    {
        paint.setAntiAlias(true);
        // Sets FILL because LineStyle.setup leaves the paint in STROKE, which would draw outlined
        // glyphs.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTextAlign(horzAlign);
        paint.setFakeBoldText(boldFont);
    }

    public interface ValueToString
    {
        String getStringFromValue(float value);
    }
}
