/*
 * RelativeLayout that records system-window insets and paints a drawable, taken from the
 * insetForeground attribute, over the four inset strips on top of its children. The insets arrive
 * through fitSystemWindows, which turns drawing on only when a scrim exists and requests a redraw.
 * While the view is attached, the drawable uses the view as its callback so drawable changes
 * redraw it.
 */
package com.mivorio.dev476632.app493617;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private InsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle)
    {
        // Reads the same styleable as the frame variant, so one XML attribute configures all three
        // scrim layouts.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes != null)
        {
            scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attributes.recycle();
            // Drawing stays off until fitSystemWindows supplies insets and re-enables it.
            setWillNotDraw(true);
        }
    }

    public void draw(Canvas canvas)
    {
        // The children are drawn first, so the scrim paints over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();


        // Paint the scrim over the top, bottom, left and right insets
        if ((insets != null) && (scrim != null))
        {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the strips fixed on the visible edges when
            // the content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Example: width 1080, right inset 48, top 63, bottom 126, height 1920 gives a right
            // strip of (1032,63,1080,1794), which stops at the top and bottom strips.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    protected boolean fitSystemWindows(Rect rect)
    {
        // The rectangle is copied into a new Rect. Returning true consumes the insets, so children
        // do not get them as padding.
        insets = new Rect(rect);
        setWillNotDraw(scrim == null);
        // Schedules the redraw for the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null) {
            // As the drawable's callback, the view is invalidated when the drawable changes; the
            // callback is cleared on detach so the drawable drops the view.
            scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public static abstract interface InsetsCallback
    {
    }
}
