/*
 * Page indicator that draws a row of faint dots and marks the selected one with a drawable.
 * Changing the selection can cross-fade the mark from the old dot to the new one, driven by a
 * ValueAnimator that updates fade and redraws. Size follows dot count and spacing in dp, scaled by
 * screen density.
 */
package com.briverel.andmovie.custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class DotIndicator extends View {
    private static final int DOT_DP = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ValueAnimator fader = ValueAnimator.ofFloat(0, 1);
    private Drawable selectionDrawable;
    private int dotCount, dotSpacing, selection, previous;
    private boolean fadeEnabled;
    private float fade = 1;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // Half-transparent white for the plain dots, which are drawn under the mark too.
        paint.setColor(0x80FFFFFF);
        fader.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fade = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setSelection(int position) {
        if (position == selection)
            return;
        previous = selection;
        selection = position;
        fader.cancel();
        // With fading off, fade stays 1, so the new dot is fully marked and the old one gets alpha
        // 0 at once.
        fade = 1;
        if (fadeEnabled)
            fader.start();
        invalidate();
    }

    public void setSelectionDrawable(Drawable drawable) {
        // mutate keeps the alpha changes made in onDraw from affecting other users of the same
        // drawable.
        selectionDrawable = drawable.mutate();
        invalidate();
    }

    public void setDotSpacing(int dp) {
        dotSpacing = dp;
        requestLayout();
    }

    public void setFadeDuration(int ms) {
        fader.setDuration(ms);
    }

    public void setDotCount(int count) {
        dotCount = count;
        requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = DOT_DP * density;
        // Example: 3 dots, 4 dp spacing and density 2 give 3×16 + 2×8 = 64 px plus padding; max
        // keeps zero dots from giving a negative gap.
        int w = (int) (dotCount * d + Math.max(0, dotCount - 1) * dotSpacing * density) + getPaddingLeft() + getPaddingRight();
        int h = (int) d + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = DOT_DP * density, gap = dotSpacing * density;
        // The row is centred in the view, because the parent may give a size other than the
        // measured one.
        float x = (getWidth() - (dotCount * d + (dotCount - 1) * gap)) / 2, y = (getHeight() - d) / 2;
        for (int i = 0; i < dotCount; i++, x += d + gap) {
            canvas.drawCircle(x + d / 2, y + d / 2, d / 2, paint);
            // As fade goes from 0 to 1, the mark fades in on the new dot and out on the old one;
            // fade 0.25 gives alphas 63 and 191.
            int alpha = i == selection ? (int) (255 * fade) : i == previous ? (int) (255 * (1 - fade)) : 0;
            if (alpha > 0 && selectionDrawable != null) {
                selectionDrawable.setBounds((int) x, (int) y, (int) (x + d), (int) (y + d));
                selectionDrawable.setAlpha(alpha);
                selectionDrawable.draw(canvas);
            }
        }
    }
}
