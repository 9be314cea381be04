/*
 * Drawable that passes drawing, alpha, color filter, opacity, intrinsic size and bounds calls on
 * to another Drawable; methods not overridden here act on the wrapper's own Drawable state.
 */
package selrilix.android.sparpionierbase.map.marker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and forwards all calls to it.
 */
public class DrawableWrapper extends Drawable {
    private Drawable wrapped;

    public DrawableWrapper(Drawable drawable) {
        wrapped = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        wrapped.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        wrapped.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    /**
     * Bounds go only to the wrapped drawable. The wrapper's own bounds, as returned by the
     * inherited getBounds, are left unchanged.
     */
    @Override
    public void setBounds(Rect bounds) {
        wrapped.setBounds(bounds);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        wrapped.setBounds(left, top, right, bottom);
    }
}
