/*
 * Extends the mapsforge MapView to report single-finger drag and release events to registered
 * TouchListeners and to notify one ZoomListener when a drawn frame shows a new zoom level.
 * onTouchEvent tracks multitouch gestures so that pinch moves are not reported as drags, and
 * onDraw compares the model's zoom with the last one seen.
 */
package selrilix.android.sparpionierbase.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class MapView extends org.mapsforge.map.android.view.MapView {
    /**
     * True from the first event with more than one pointer until the next single-pointer
     * ACTION_UP.
     */
    private boolean multiTouch = false;

    private ZoomListener zoomListener = null;

    /**
     * Starts at 0, so the first frame drawn at any other zoom notifies the listener; it is only
     * updated while a listener is set.
     */
    private byte lastZoomLevel = 0;

    private List<TouchListener> touchListeners = new ArrayList<TouchListener>();

    private boolean redrawPending = false;

    public MapView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	// Software layer rendering is switched on from API 11 onward.
	enableSoftwareLayer();
    }

    @TargetApi(11)
    public void enableSoftwareLayer() {
	if (Build.VERSION.SDK_INT >= 11) {
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
    }

    public interface ZoomListener {
	void onZoomChanged();
    }

    public interface TouchListener {
	void onMove();

	void onRelease();
    }

    public void setOnZoomListener(ZoomListener zoomListener) {
	this.zoomListener = zoomListener;
    }

    public void addTouchListener(TouchListener touchListener) {
	touchListeners.add(touchListener);
    }

    @Override
    public void computeScroll() {
	super.computeScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
	try {
	    super.onDraw(canvas);
	} catch (Exception e) {
	    return;
	}
	if (redrawPending) {
	    redrawPending = false;
	}
	byte newZoom = getZoomLevel();
	if (newZoom != lastZoomLevel && zoomListener != null) {
	    lastZoomLevel = newZoom;
	    zoomListener.onZoomChanged();
	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
	// Single-pointer MOVE and UP events are forwarded only outside a multitouch gesture. The UP
	// that ends a multitouch gesture clears the flag without calling onRelease.
	if (e.getPointerCount() == 1 && !multiTouch) {
	    if (e.getAction() == MotionEvent.ACTION_MOVE) {
		for (TouchListener listener : touchListeners) {
		    listener.onMove();
		}
	    } else if (e.getAction() == MotionEvent.ACTION_UP) {
		for (TouchListener listener : touchListeners) {
		    listener.onRelease();
		}
	    }
	} else if (e.getPointerCount() > 1) {
	    // we have multitouch (more than one finger on display)
	    multiTouch = true;
	} else if (e.getAction() == MotionEvent.ACTION_UP) {
	    // the last finger of a multi touch gesture was lifted
	    multiTouch = false;
	}

	// Every event still reaches the mapsforge view, so panning works whatever the listeners do.
	return super.onTouchEvent(e);
    }

    public LatLong getCenter() {
	return this.getModel().mapViewPosition.getCenter();
    }

    public byte getZoomLevel() {
	return this.getModel().mapViewPosition.getZoomLevel();
    }
}
