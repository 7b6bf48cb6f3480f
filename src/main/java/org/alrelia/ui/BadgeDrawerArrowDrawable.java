package org.alrelia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * Drawer toggle icon with a badge: while enabled, a small filled circle with the text (a count)
 * sits at the icon's top right.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

    /**
     * Badge radius as a share of the icon's width.
     */
    private static final float RADIUS_FACTOR = 0.22f;

    private final Paint backgroundPaint;
    private final Paint textPaint;
    private final Rect textBounds = new Rect();
    private String text;
    private boolean enabled = true;

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.RED);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!enabled) {
            return;
        }

        Rect bounds = getBounds();
        float radius = RADIUS_FACTOR * bounds.width();
        float x = bounds.right - radius;
        float y = bounds.top + radius;
        canvas.drawCircle(x, y, radius, backgroundPaint);

        if (text != null && !text.isEmpty()) {
            textPaint.setTextSize(radius * 1.4f);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Centres the text's box on the circle; drawText takes the baseline.
            canvas.drawText(text, x, y - textBounds.exactCenterY(), textPaint);
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidateSelf();
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }
}
