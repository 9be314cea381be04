/*
 * Shows a speech-bubble popup with a text and an arrow pointing at an anchor view. The bubble sits
 * below the anchor or, when the anchor is low on screen, above it. The constructor builds the
 * popup and inflates the bubble layout. showAnchored or showForViewId then resolve the anchor and
 * pass it to positionBubble, which reads the screen size, keeps the up or down half of the layout,
 * sets margins and shows the popup. refresh tears the popup down and rebuilds it from the stored
 * anchor, offset and callbacks. listenForLayout runs refresh on each global layout of the anchor's
 * tree until onDismiss removes that listener.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class InfoBubble implements PopupWindow.OnDismissListener {

    private String text;
    private ClickCallback clickCallback;
    private PopupWindow popupWindow;
    private View anchor;
    /**
     * Offset in dp, as callers pass it. positionBubble converts a local copy to pixels but stores
     * the dp value here, so refresh can pass it in again unchanged.
     */
    private int offsetY;
    private int viewId;
    /**
     * Optional id of a ScrollView inside the fragment in R.id.fragment_holder, scrolled when the
     * bubble would reach the bottom edge. Null turns that scrolling off.
     */
    private Integer scrollViewId;
    private WindowManager windowManager;
    private View bubbleView;
    private ImageView upArrow, downArrow;
    private LinearLayout upLayout, downLayout;
    private TextView textView;
    private final ActivityHelper activity;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private DismissCallback dismissCallback;

    public InfoBubble(ActivityHelper activity, String text, int viewId, int offsetY, Integer scrollViewId) {
        this.scrollViewId = scrollViewId;
        this.text = text;
        this.viewId = viewId;
        this.offsetY = offsetY;
        this.activity = activity;
        buildPopup();
    }

    /**
     * Creates a new PopupWindow and inflates a new bubble layout on each call, so views removed by
     * an earlier positionBubble are present again; refresh relies on this.
     */
    private void buildPopup() {
        popupWindow = new PopupWindow(activity);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches outside the popup dismiss it and are consumed. All other touches pass on
                // to the bubble views.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.transparent)));
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bubbleView = inflater.inflate(R.layout.infobubble, null);

        downArrow = (ImageView) bubbleView.findViewById(R.id.infobubble_down_arrow);
        upArrow = (ImageView) bubbleView.findViewById(R.id.infobubble_up_arrow);

        LinearLayout header = (LinearLayout) bubbleView.findViewById(R.id.header2);
        textView = (TextView) bubbleView.findViewById(R.id.infobubble_text);
        textView.setText(text);
        upLayout = (LinearLayout) bubbleView.findViewById(R.id.infobubble_linear_up);
        downLayout = (LinearLayout) bubbleView.findViewById(R.id.infobubble_linear_down);
        bubbleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // configurePopup sets the content view again before each show.
        popupWindow.setContentView(bubbleView);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        upLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the layouts around the arrow call clickCallback without a null check, so
                // setClickCallback must run before the bubble is shown.
                clickCallback.onClick2();
            }
        });
        downLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onClick2();
            }
        });
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Positioning is posted to the anchor's message queue, so it runs later on the UI thread
     * instead of inside the caller.
     */
    public void showAnchored(final View anchor, final int offsetY) {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                positionBubble(anchor, offsetY);
            }
        });
    }

    public void showForViewId() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v;
                v = activity.findViewById(viewId);
                if (v == null) {
                    // If the id is not in the activity's own hierarchy, the view of the fragment
                    // in R.id.fragment_holder is searched. If the id is in neither, a warning is
                    // logged and no bubble is shown.
                    View fragmentView = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView().findViewById(viewId);
                    if (fragmentView == null) {
                        AppLog.warn(this, "View not found: " + activity.getResources().getResourceEntryName(viewId));
                        return;
                    } else {
                        v = fragmentView;
                    }
                }
                positionBubble(v, offsetY);

            }
        });
    }

    private void positionBubble(View anchor, int offsetY) {

        int rootWidth;
        int rootHeight;
        int[] mAnchorLocation = new int[2];

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        rootHeight = metrics.heightPixels;
        rootWidth = metrics.widthPixels;
        // Sizes in dp are converted to pixels so the bubble scales with screen density.
        final int arrowWidth = AppUtils.dpToPx(21.33F);
        final int bubbleWidth = AppUtils.dpToPx(185F);
        final int margin = AppUtils.dpToPx(10F);
        this.offsetY = offsetY;
        this.anchor = anchor;
        // vertical offset in pixels, added to the final bubble position
        offsetY = AppUtils.dpToPx(offsetY);

        int bubbleHeight = 0;

        configurePopup();
        anchor.getLocationOnScreen(mAnchorLocation);
        // Anchor bounds in screen coordinates. The popup is shown at x = 0, so all horizontal
        // placement below uses these same screen pixels.
        final Rect anchorRect = new Rect(mAnchorLocation[0], mAnchorLocation[1], mAnchorLocation[0]
                + anchor.getWidth(), mAnchorLocation[1] + anchor.getHeight());

        // Setting the position for the bubble
        int xPos = Math.min(Math.max(anchorRect.centerX() - bubbleWidth / 2, margin),
                rootWidth - margin - bubbleWidth);
        // By default the bubble hangs just below the anchor's bottom edge.
        int yPos = anchorRect.bottom;

        // The bubble flips above the anchor when the anchor's bottom is past three fifths of the
        // screen height. On a 1920 px screen the limit is 1152: an anchor ending at 1300 gets the
        // upper layout with the down arrow, and one ending at 900 stays below with the up arrow.
        boolean atTop = false;

        // überschreibt die yPos wenn Anker fast unten ist

        if (yPos > (rootHeight * 3) / 5) {
            ((ViewGroup) bubbleView).removeView(downLayout);
            ((ViewGroup) bubbleView).removeView(upArrow);

            // Anchor is over the middle of the screen - show the bubble above
            // the anchor
            bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The height is measured only in the upper case, with unspecified specs so the bubble
            // reports its natural size. The bubble's top is then set its own height above the
            // anchor's top.
            bubbleHeight = bubbleView.getMeasuredHeight();
            yPos = anchorRect.top - bubbleHeight;
            // The unused half of the layout has been removed from bubbleView for good. Showing the
            // bubble in the other direction needs a new layout from buildPopup, which refresh
            // provides.
            atTop = true;
        } else {
            ((ViewGroup) bubbleView).removeView(upLayout);
            ((ViewGroup) bubbleView).removeView(downArrow);
        }

        boolean showUpArrow = !atTop;
        // The arrow follows the anchor's centre, not the clamped bubble, so it still points at the
        // anchor when the bubble is pushed in from a screen edge.
        final int arrowPos = anchorRect.centerX();
        positionArrow(showUpArrow, arrowPos, arrowWidth);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        // xPos is the anchor's centre minus half the bubble width, clamped to stay a margin inside
        // both screen edges. With width 1080, bubble 370 and margin 20, a centre of 1000 gives
        // 815, which is capped to 1080 - 20 - 370 = 690. That value becomes the left margin of the
        // text and of the arrow row.
        params.setMargins(xPos, 0, 0, 0);

        if (atTop)
            params = (ViewGroup.MarginLayoutParams) upLayout.getLayoutParams();
        else
            params = (ViewGroup.MarginLayoutParams) downLayout.getLayoutParams();
        params.setMargins(xPos, 0, 0, 0);

        if (scrollViewId != null) {
            // In the lower case bubbleHeight is still zero, so this fires only when yPos is within
            // 10 px of the screen bottom. The scroll view then moves by 70 px and the bubble is
            // shifted up by the same amount.
            if (yPos > (int) (rootHeight - bubbleHeight - 10)) {
                ScrollView sv = (ScrollView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView()
                        .findViewById(scrollViewId);
                sv.smoothScrollBy(0, 70);
                yPos -= 70;
            }
        }

        // offsetY here is the pixel copy, added last as a vertical adjustment.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, yPos + offsetY);
    }

    private void positionArrow(boolean showUpArrow, int requestedX, int arrowWidth) {
        View showArrow = showUpArrow ? upArrow : downArrow;

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        // Centres the arrow on requestedX by subtracting half its width. For example, a centre of
        // 540 with a 42 px arrow gives a left margin of 519.
        param.leftMargin = requestedX - arrowWidth / 2;

        showArrow.setVisibility(View.VISIBLE);
    }

    private void configurePopup() {
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside-touchable lets the popup receive ACTION_OUTSIDE, which the touch interceptor
        // turns into a dismiss.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(bubbleView);
    }

    private void setDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popupWindow.setOnDismissListener(dismissListener);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void refresh() {
        // The dismiss listener is cleared first, so tearing down the old popup does not run
        // onDismiss. onDismiss would unregister the layout listener and fire dismissCallback.
        popupWindow.setOnDismissListener(null);
        dismiss();
        buildPopup();
        setDismissCallback(dismissCallback);
        setClickCallback(clickCallback);
        // Uses the anchor and dp offset stored by the last positionBubble, so refresh needs the
        // bubble to have been positioned at least once.
        showAnchored(anchor, offsetY);
    }

    public void listenForLayout() {
        ViewTreeObserver observer = anchor.getViewTreeObserver();

        // The listener is created and registered only on the first call; later calls do nothing.
        // anchor must already be set by positionBubble.
        if (listener == null) {
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    AppLog.info(this, "RELOAD");
                    // Each global layout of the anchor's tree rebuilds and re-shows the bubble, so
                    // it follows the anchor after layout changes.
                    refresh();
                }

            };
            observer.addOnGlobalLayoutListener(listener);
        }
    }

    public interface ClickCallback {
        void onClick2();
    }

    public void setClickCallback(ClickCallback callback) {
        clickCallback = callback;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDismiss() {
        ViewTreeObserver observer = anchor.getViewTreeObserver();
        // Before Jelly Bean only the older removal method is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            observer.removeOnGlobalLayoutListener(listener);
        }

        if (dismissCallback != null)
            dismissCallback.onDismissed();
    }

    public interface DismissCallback {
        void onDismissed();
    }

    public void setDismissCallback(DismissCallback callback) {
        // Registers this object as the popup's dismiss listener even when callback is null, so
        // onDismiss always unregisters the layout listener.
        setDismissListener(this);
        dismissCallback = callback;
    }
}
