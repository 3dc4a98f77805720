/*
 * Circular seek control: a 270-degree arc whose lit part shows progress from 0 to max, set in code
 * or by dragging around the centre. Touches turn the angle from the centre into progress. Each
 * change updates an optional value label and tells the listener whether it came from the user.
 */
package com.briverel.andmovie.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SeekCircle extends View {
    public interface OnSeekCircleChangeListener {
        void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser);
        void onStartTrackingTouch(SeekCircle seekCircle);
        void onStopTrackingTouch(SeekCircle seekCircle);
    }

    //the arc runs clockwise from bottom-left to bottom-right
    private static final float START = 135, SWEEP = 270;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100, progress;
    private TextView valueText;
    private OnSeekCircleChangeListener listener;

    public SeekCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValueText(TextView view) {
        valueText = view;
        valueText.setText(String.valueOf(progress));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setOnSeekCircleChangeListener(OnSeekCircleChangeListener listener) {
        this.listener = listener;
    }

    private void setProgress(int value, boolean fromUser) {
        // Values are clamped to 0..max, and an unchanged value fires nothing.
        value = Math.max(0, Math.min(max, value));
        if (value == progress)
            return;
        progress = value;
        if (valueText != null)
            valueText.setText(String.valueOf(progress));
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = size / 10;
        // The stroke is a tenth of the smaller side, and the radius is pulled in by one stroke so
        // the round caps stay inside the view.
        float r = size / 2 - stroke, cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x40FFFFFF);
        canvas.drawArc(oval, START, SWEEP, false, paint);
        paint.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
        // Example: progress 25 of 100 lights 270 × 25 / 100 = 67.5 degrees; SWEEP being a float
        // keeps the fraction.
        canvas.drawArc(oval, START, SWEEP * progress / max, false, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parents such as scrolling containers from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                //fall through: the first touch sets the progress too
            case MotionEvent.ACTION_MOVE:
                float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
                // atan2 on screen coordinates gives a clockwise angle from 3 o'clock, as canvas
                // arcs use, and adding 720 keeps the modulo positive; a touch straight above the
                // centre is -90, giving (-90 - 135 + 720) % 360 = 135, half the sweep, so progress
                // 50 of 100.
                float a = (angle - START + 720) % 360;
                //in the gap below the arc: snap to the nearer end
                if (a > SWEEP)
                    a = a > SWEEP + (360 - SWEEP) / 2 ? 0 : SWEEP;
                setProgress(Math.round(a / SWEEP * max), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        // Consuming every event keeps the later move and up events coming to this view.
        return true;
    }
}
