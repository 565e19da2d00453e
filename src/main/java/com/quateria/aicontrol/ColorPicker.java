package com.quateria.aicontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring around a disc showing the current colour. Touching the view picks the full-strength
 * colour at the touch point's angle around the centre.
 */
public class ColorPicker extends View {
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        ringPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        ringPaint.setStrokeWidth(r / 4);
        canvas.drawCircle(cx, cy, r * 7 / 8, ringPaint);
        // Values set from a 6-digit hex string carry no alpha, so the disc is drawn opaque.
        centerPaint.setColor(color | 0xFF000000);
        canvas.drawCircle(cx, cy, r / 2, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The angle runs clockwise from the right, as the ring's gradient does: 0 red, 120 green, 240 blue.
        float hue = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        setColor(Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, 1f, 1f}));
        return true;
    }
}
