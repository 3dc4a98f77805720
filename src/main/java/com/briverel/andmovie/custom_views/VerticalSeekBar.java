/*
 * SeekBar turned upright by swapping width and height for the base class and rotating the canvas,
 * with progress rising from bottom to top. Touches are handled here instead of by SeekBar and are
 * reported straight to an OnVerticalSeekBarChangeListener.
 */
package com.briverel.andmovie.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    public interface OnVerticalSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress);
        void onStartTrackingTouch(VerticalSeekBar seekBar);
        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnVerticalSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpListener(OnVerticalSeekBarChangeListener l) {
        listener = l;
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Touch changes never arrive here as coming from the user, since onTouchEvent uses
                // the plain setter; this forwards other user changes, such as key presses.
                if (fromUser)
                    listener.onProgressChanged(VerticalSeekBar.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays its track along the width it is given, so it is given the height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measures as if horizontal, and swapping the result makes the view tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 rotation, this translation maps the base class's x axis onto the view's
        // height, from the bottom at x = 0 to the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        //the thumb is placed along the rotated (vertical) track
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                //fall through: the first touch sets the progress too
            case MotionEvent.ACTION_MOVE:
                // The top is max and the bottom 0: with max 100 and height 200, a touch at y = 50
                // gives 100 - 25 = 75; touches outside the view are clamped by SeekBar's
                // setProgress.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (listener != null)
                    listener.onProgressChanged(this, getProgress());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
