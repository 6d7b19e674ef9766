/*
 * Draws a translucent rounded badge with a text label over a dark backdrop, with all sizes scaled
 * from density-independent units. setColor stores the group color with a reduced alpha for the
 * outline and the fill. setText widens the badge to fit the measured label. setAnimateColor and
 * resetColor change only the outline for a while and then restore the stored color.
 */
package com.zalnovex.kmap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class GroupView extends View {

    int color_stroke = 0xa0ffffff;
    int color_fill = 0x60ffffff;

    String text = "0";

    Paint stroke,filled;

    int width,height,x,y,text_width,start;
    float textX,textY,round_radius,density;
    RectF area;

    public GroupView(Context c) {
        super(c);
        textX = textY = round_radius = 0;
        text = "0";
        stroke = new Paint();
        filled = new Paint();
        stroke.setColor(color_stroke);
        filled.setColor(color_fill);
        stroke.setStyle(Paint.Style.STROKE);
        filled.setStyle(Paint.Style.FILL);
        area = new RectF();
        // Each dp value is scaled by density and rounded with +0.5f; at density 2, height is 96
        // px, width 76 px, and the badge spans 12 to 64 across and 12 to 84 down.
        density = getResources().getDisplayMetrics().density;
        filled.setTextSize(20 * density);
        round_radius = 6 * density;
        stroke.setStrokeWidth(3 * density);
        textX = 12 * density;
        textY = 30 * density;
        start = (int) (6 * density + .5f);
        height = (int) (48 * density + .5f);
        width = (int) (38 * density + .5f);
        x = (int) (32 * density + .5f);
        y = (int) (42 * density + .5f);
        area = new RectF(start,start,x,y);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0x88262626);
        canvas.drawRoundRect(area, round_radius, round_radius, filled);
        canvas.drawRoundRect(area, round_radius, round_radius, stroke);
        // filled also paints the text: it turns opaque white for the label, then goes back to the
        // fill color so the next frame's badge stays translucent.
        filled.setColor(0xFFFFFFFF);
        canvas.drawText(text, textX, textY, filled);
        filled.setColor(color_fill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the parent's result with the fixed size widened by the label's measured width.
        setMeasuredDimension(width + text_width,height);
    }

    public void setColor(int color_group) {
        // The masks keep the RGB and cap alpha: 0xff3366cc gives stroke 0xa03366cc and fill
        // 0x603366cc.
        stroke.setColor(color_stroke = (0xa0ffffff & color_group));
        filled.setColor(color_fill = (0x60ffffff & color_group));
    }

    public void setText(String text){
        this.text = text;
        Rect bounds = new Rect();
        // Measured with filled, whose text size is the one used to draw the label, so the
        // rectangle grows by the label's width.
        filled.getTextBounds(text, 0, text.length(), bounds);
        text_width = bounds.width();
        area = new RectF(start,start,x + bounds.width(),y);
        setMeasuredDimension(width + bounds.width(),height);
        // A view already laid out takes the new size and text on its next pass.
        requestLayout();
        invalidate();
    }

    /**
     * Returns the stored outline color, not a color passed to setAnimateColor.
     */
    public int getColor(){
        return color_stroke;
    }

    public void setAnimateColor(int color){
        stroke.setColor(color);
        invalidate();
    }

    public void resetColor(){
        stroke.setColor(color_stroke);
        invalidate();
    }

}
