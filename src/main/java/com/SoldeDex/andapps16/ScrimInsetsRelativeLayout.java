/*
 * RelativeLayout that paints a drawable over the system-window inset bands on top of its children.
 * fitSystemWindows stores the insets and turns drawing on, and draw then paints top, bottom, left
 * and right bands. The drawable comes from the shared insetForeground attribute and is the view's
 * callback target only while attached.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /** Interfaces **/

    public interface OnInsetsCallback {
    }

    /** Private fields **/

    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for every band so draw allocates nothing.
     */
    private Rect scrimBounds=new Rect();



    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable; if insetForeground is absent, the drawable
        // stays null and nothing is painted.
        final TypedArray array=context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array==null) {
            return;
        } else {
            this.scrimDrawable=array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            array.recycle();
        }
        // Drawing stays off until insets arrive.
        this.setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        final int width=this.getWidth();
        final int height=this.getHeight();
        if (this.insets!=null && this.scrimDrawable!=null) {
            final int count=c.save();
            // Translating by the scroll offset keeps the bands fixed to the visible area.
            c.translate(this.getScrollX(), this.getScrollY());

            // Example: 1080x1920 with insets top 63 and bottom 126 gives a top band 0..63 and a
            // bottom band 1794..1920.
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(c);

            this.scrimBounds.set(0, height-this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(c);

            // Side bands run only between the top and bottom bands, so corners are not painted
            // twice.
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height-this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(c);

            this.scrimBounds.set(width-this.insets.right, this.insets.top, width, height-this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(c);            
            c.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect and returns true, which consumes the insets so children do not receive
        // them.
        this.insets=new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable==null);
        // Redraws on the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable!=null) {
            // Lets the drawable invalidate this view while attached; the callback is cleared again
            // on detach.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable!=null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        // Only stores the callback.
        this.insetsCallback=callback;
    }
}
