/*
 * Shows ads in a three-page horizontal carousel (LEFT, CENTER, RIGHT) and snaps to a neighbour
 * page after a swipe. The scroll offset at touch-down is compared with later offsets: past a tenth
 * of a page the dot indicator follows, and past half a page or on release the view smooth-scrolls
 * to the chosen page. When both that scroll and the ThreeDotsView slide have ended, a SwapRunnable
 * copies the shown images into CENTER, reloads LEFT and RIGHT and jumps back to the middle without
 * animation. Images that reach the middle page are passed to ImpressionTracker.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import selrilix.android.sparpionierbase.imagedownload.AdImage.AdType;
import selrilix.android.sparpionierbase.imagedownload.MarketingImageLoader.ImageSize;
import selrilix.android.sparpionierbase.imagedownload.ThreeDotsView.OnAnimationEndListener;
import selrilix.android.sparpionierbase.main.AppLog;

public class AdScrollView extends HorizontalScrollView {
	// Enums:
	public static enum AdPosition {
		LEFT, CENTER, RIGHT
	};
	// Fields:
	private HashMap<AdPosition, HashMap<AdType, AdLayout>> adViewsByPosition;
	/**
	 * The layout currently visible at each position. Only updatePosition fills it, so clearImages
	 * and getActiveImages need refreshAllPositions to have run first.
	 */
	private HashMap<AdPosition, AdLayout> activeAdViews;
	// Linear
	private int leftScrollX;
	private int centerScrollX;
	private int rightScrollX;
	/**
	 * Offset the snap animation aims at. onScrollChanged sets it to -1 once a side page is
	 * reached, which tells the dot listener that the scroll has finished.
	 */
	private int scrollTarget;
	private AdPosition currentPosition;
	// Layout Items
	private ThreeDotsView threeDots;
	private LinearLayout container;
	// States
	private boolean animating;
	/**
	 * False while a finger is down.
	 */
	private boolean userIdle;
	/**
	 * False while a swipe is being tracked and hasn't snapped yet.
	 */
	private boolean scrollIdle;
	private final int swipeDivisor = 10;
	private final float swipeFactor = 0.5f;
	private float lastTouchX;
	private float touchDownX = 0.0f;
	private int pageWidth = 0;
	/**
	 * Set when the dot slide ends before the scroll does, so onScrollChanged schedules the swap
	 * instead. Whichever of the two finishes last starts it.
	 */
	private boolean pendingSnap;
	private SwapRunnable pendingSwap;
	// Other:
	private final MarketingImageLoader.ImageSize adSize;
	private final MarketingImageLoader imageLoader;
	private final ImpressionTracker impressionTracker;
	private Activity activity;

	public AdScrollView(Context context, MarketingImageLoader.ImageSize size) {
		super(context);
		scrollIdle = true;
		animating = false;
		userIdle = true;
		pendingSnap = false;
		// Init sizes;
		if (size == null) {
			adSize = ImageSize.BIG;
		} else {
			adSize = size;
		}
		imageLoader = MarketingImageLoader.getInstance();
		impressionTracker = ImpressionTracker.getInstance();
		if (context instanceof Activity)
			this.activity = (Activity) context;
		else
			this.activity = findActivity(context);
		initViews();
	}

	/**
	 * Unwraps ContextWrapper layers until one is an Activity, and returns null if none is.
	 */
	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Must be set before the first swipe, because the touch and snap code call the dots directly.
	 */
	public void setThreeDots(ThreeDotsView dots) {
		this.threeDots = dots;
		this.threeDots
				.setOnAnimationEndListener(new OnAnimationEndListener() {

					@Override
					public void onAnimationEnd() {
						// A scrollTarget of -1 means the scroll already reached its side page, so
						// the swap can run now; otherwise it waits for onScrollChanged.
						if (scrollTarget == -1)
							schedulePositionSwap(currentPosition);
						else
							pendingSnap = true;
					}
				});
	}

	/**
	 * Lädt neue Bilder für alle Positionen.
	 */
	public void refreshAllPositions() {
		for (AdPosition pos : AdPosition.values()) {
			updatePosition(pos);
		}
	}

	public void clearImages() {
		for (AdPosition pos : AdPosition.values()) {
			for (ImageView temp : activeAdViews.get(pos).getImageList()) {
				temp.setImageDrawable(null);
			}
		}
	}

	public void cancelLoads() {
		// Drops a swap that was posted but hasn't run yet.
		removeCallbacks(pendingSwap);
		for (AdPosition pos : AdPosition.values()) {
			for (AdType type : AdType.values()) {
				AdLayout temp = adViewsByPosition.get(pos).get(type);
				if (temp != null)
					temp.cancel();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Während der Snap-Animation werden Touch-Events abgefangen
		if (animating) {
			// The finger is tracked only so userIdle is correct when the animation ends; the
			// events are consumed so the user can't scroll meanwhile. Other actions fall through
			// to normal handling.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				userIdle = false;
				return true;
			case MotionEvent.ACTION_UP:
				userIdle = true;
				return true;
			default:
				break;
			}
		}

		// The swipe is measured by the scroll offset, not the finger position: dragging moves the
		// offset, so its distance from touchDownX is how far the page was pulled.
		int touchX = getScrollX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts only when no earlier one is still being tracked.
			if (scrollIdle && userIdle) {
				touchDownX = touchX;
				scrollIdle = false;
				userIdle = false;
			}
			return super.onTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			// After a snap during a move the finger is still down while scrollIdle is true, so
			// further moves are consumed without scrolling until release. A move without a tracked
			// down starts a gesture here.
			if (scrollIdle && !userIdle) {
				break;
			} else if (scrollIdle && userIdle) {
				touchDownX = touchX;
				scrollIdle = false;
				userIdle = false;
				break;
			}

			// Example: with pageWidth 300, a pull of more than 150 px snaps at once, and a pull of
			// more than 30 px (pageWidth / swipeDivisor) only marks the dot on that side.
			float tempDifference = ((float) pageWidth * swipeFactor);

			lastTouchX = touchX;

			if (Math.abs(touchDownX - lastTouchX) > tempDifference) {
				scrollIdle = true;
				snapToPosition(false);
			} else {
				int dotThreshold = pageWidth / swipeDivisor;
				if (touchDownX - lastTouchX > dotThreshold) {
					threeDots.moveLeft();
				} else if (lastTouchX - touchDownX > dotThreshold) {
					threeDots.moveRight();
				} else {
					threeDots.moveCenter();
				}
				return super.onTouchEvent(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			userIdle = true;

			if (!scrollIdle) { // Wenn noch eine Geste aktiv ist
				scrollIdle = true;
				lastTouchX = touchX;
				snapToPosition(MotionEvent.ACTION_CANCEL == ev.getAction());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			userIdle = true;
			if (!scrollIdle) {
				scrollIdle = true;
				lastTouchX = touchX;
				snapToPosition(true);
			}
			break;
		default:
			AppLog.warn(this, "AdScrollView: Unsupported Action: "
					+ ev.getAction());
			return super.onTouchEvent(ev);
		}
		return true;
	}

	@Override
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		// Only the end of a snap animation counts. A return to CENTER needs no swap, so it just
		// ends the animation; reaching a side page marks the scroll as done and starts the swap if
		// the dots have already finished.
		if (animating && newX == scrollTarget) {

			if (currentPosition.equals(AdPosition.CENTER)) {
				animating = false;
			} else {
				scrollTarget = -1;
				if (pendingSnap)
					schedulePositionSwap(currentPosition);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (container == null)
			return;

		// The page width is a third of the container, which holds one visible layout per position.
		// When it changes, the offsets are recomputed and the view is put back on the middle page
		// without animation.
		if (pageWidth != container.getWidth() / 3) {
			pageWidth = container.getWidth() / 3;
			leftScrollX = 0;
			centerScrollX = pageWidth;
			rightScrollX = pageWidth * 2;
			scrollTo(centerScrollX, 0);
			this.smoothScrollBy(0, 0);
			animating = false;
		}
	}

	private void initViews() {
		this.setHorizontalScrollBarEnabled(false);
		this.adViewsByPosition = new HashMap<AdPosition, HashMap<AdType, AdLayout>>();
		this.activeAdViews = new HashMap<AdPosition, AdLayout>();

		for (AdPosition position : AdPosition.values()) {
			adViewsByPosition.put(position, new HashMap<AdType, AdLayout>());
		}

		buildLayout();
	}

	/**
	 * Uses the same tenth-of-a-page threshold as the dots: a pull back by more than it chooses
	 * LEFT, a pull forward by more than it chooses RIGHT, and anything less returns to CENTER.
	 * forceCenter, passed on cancel, overrides the choice. The scroll and the dot slide start only
	 * if the view isn't already at the target.
	 */
	private void snapToPosition(boolean forceCenter) {
		int dotThreshold = pageWidth / swipeDivisor;

		scrollTarget = centerScrollX;
		currentPosition = AdPosition.CENTER;
		pendingSnap = false;

		if (touchDownX - lastTouchX > dotThreshold) {
			scrollTarget = leftScrollX;
			currentPosition = AdPosition.LEFT;
			threeDots.moveLeft();
		} else if (lastTouchX - touchDownX > dotThreshold) {
			scrollTarget = rightScrollX;
			currentPosition = AdPosition.RIGHT;
			threeDots.moveRight();
		}

		if (forceCenter) {
			scrollTarget = centerScrollX;
			currentPosition = AdPosition.CENTER;
			threeDots.moveCenter();
		}

		if (getScrollX() != scrollTarget) {
			animating = true;
			smoothScrollTo(scrollTarget, 0);
			threeDots.startSlide();
		}
	}

	private void buildLayout() {
		container = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setLayoutParams(lp);
		this.addView(container);

		for (AdPosition position : AdPosition.values()) {

			// SMALL gives one column per position and BIG gives two, one per AdType. They are
			// added in LEFT, CENTER, RIGHT order, so the first visible column is the left page.
			if (adSize.equals(ImageSize.SMALL)) {
				container.addView(createPositionLayout(position, null));
			} else if (adSize.equals(ImageSize.BIG)) {
				for (AdType type : AdType.values()) {
					container.addView(createPositionLayout(position, type));
				}
			}
		}
	}

	/**
	 * Erstellt das Layout für eine Position und registriert das zugehörige
	 * AdLayout.
	 */

	private LinearLayout createPositionLayout(AdPosition position, AdType type) {

		AdLayout tempLayout = null;
		LinearLayout container = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(lp);
		// Each layout is registered under its position and type so that updatePosition and
		// SwapRunnable can find it later. In BIG, both switch branches build the same kind of
		// layout for the given type.
		if (adSize.equals(ImageSize.SMALL)) {
			tempLayout = new AdLayout(activity, imageLoader,
					AdImage.AdType.TYPE_1X1, ImageSize.SMALL);
			container.addView(tempLayout);
			adViewsByPosition.get(position).put(AdType.TYPE_1X1, tempLayout);
		} else if (adSize.equals(ImageSize.BIG)) {
			switch (type) {
			case TYPE_1X1:
				tempLayout = new AdLayout(activity, imageLoader, type,
						ImageSize.BIG);
				container.addView(tempLayout);
				adViewsByPosition.get(position).put(type, tempLayout);

				break;
			default:
				tempLayout = new AdLayout(activity, imageLoader, type,
						ImageSize.BIG);
				container.addView(tempLayout);
				adViewsByPosition.get(position).put(type, tempLayout);
				break;
			}
		}
		return container;
	}

	/**
	 * Diese Methode bewirkt ein Updaten des LinearLayouts mit position- adSize
	 * passenden Bildern.
	 */

	private void updatePosition(AdPosition position) {

		if (adSize.equals(ImageSize.SMALL)) {

			AdLayout temp = adViewsByPosition.get(position).get(AdType.TYPE_1X1);
			imageLoader.assignImages(temp.getImageList());
			activeAdViews.put(position, temp);

		} else if (adSize.equals(ImageSize.BIG)) {

			// BIG picks one type at random on each refresh and hides the other type's layout, so
			// it takes no width in the row.
			AdType siz = getRandomAdType();

			for (AdType theSiz : AdType.values()) {
				AdLayout temp = adViewsByPosition.get(position).get(theSiz);
				if (!theSiz.equals(siz)) {
					temp.setVisibility(View.GONE);
				}
			}
			AdLayout temp = adViewsByPosition.get(position).get(siz);
			activeAdViews.put(position, temp);
			temp.setVisibility(View.VISIBLE);

			imageLoader.assignImages(temp.getImageList());
		}

		// Only the middle page counts as seen; side pages are tracked when a swap moves their
		// images to CENTER.
		if (position.equals(AdPosition.CENTER)) {
			for (ImageView temp : activeAdViews.get(AdPosition.CENTER).getImageList()) {
				impressionTracker.trackImpression(temp);
			}
		}
	}

	/**
	 * Diese Methode startet einen SwapRunnable der schließlich Centerdrawables
	 * mit Seitendrawables tauscht und Links, Rechts neu addet.
	 */

	private void schedulePositionSwap(AdPosition oldPosition) {
		this.post(pendingSwap = new SwapRunnable(oldPosition));
	}

	/**
	 * Übernimmt die Bilder der alten Position in die CENTER-Position und lädt
	 * LEFT und RIGHT neu.
	 */

	private class SwapRunnable implements Runnable {

		AdPosition oldPosition;

		public SwapRunnable(AdPosition oldPosition) {
			this.oldPosition = oldPosition;
		}

		@Override
		public void run() {
			// Tausche aus der alten Position die Elemente der AdLayout in das
			// AdLayout der CENTER-Position.
			AdLayout oldLayout = activeAdViews.get(oldPosition);
			// The centre layout of the same AdType is used so both lists hold the same number of
			// image views for copyImages.
			AdLayout centerLayout = adViewsByPosition.get(AdPosition.CENTER).get(oldLayout.getAdType());

			copyImages(oldLayout.getImageList(), centerLayout.getImageList());

			// Hides the previous centre layout, which may be of the other type, before showing the
			// new one.
			activeAdViews.get(AdPosition.CENTER).setVisibility(View.GONE);
			activeAdViews.put(AdPosition.CENTER, centerLayout);
			centerLayout.setVisibility(View.VISIBLE);

			for (ImageView view : centerLayout.getImageList()) {
				impressionTracker.trackImpression(view);
			}

			// Side pages get fresh images, with a new random type in BIG.
			updatePosition(AdPosition.LEFT);
			updatePosition(AdPosition.RIGHT);

			// Jumps back to the middle without animation; the copied images now sit where the user
			// was looking.
			scrollTo(centerScrollX, 0);
			smoothScrollBy(0, 0);
			animating = false;
		}
	}

	private void copyImages(List<ImageView> sourceImages,
			List<ImageView> targetImages) {
		if (sourceImages.size() == targetImages.size()) {
			for (int i = 0; i < sourceImages.size(); i++) {
				// The AdImage in each source view's tag is decoded again instead of sharing the
				// drawable. The tag moves along with it, so impression tracking sees the right ad.
				targetImages.get(i).setImageBitmap(
						((AdImage) sourceImages.get(i).getTag())
								.decodeBitmap(activity));
				targetImages.get(i).setTag(sourceImages.get(i).getTag());
			}
		} else {
			AppLog.wtf(this, "AdScrollView ERROR in copyImages");
		}
	}

	private static AdType getRandomAdType() {
		Random randomGen = new Random();
		// nextInt(100) yields 0 to 99, and the 13 values from 87 to 99 pick TYPE_1X2, so about 13
		// % of refreshed pages are 1x2.
		int randomNum = randomGen.nextInt(100);

		if (randomNum > 86)
			return AdType.TYPE_1X2;

		return AdType.TYPE_1X1;

	}

	public List<ImageView> getActiveImages() {
		return this.activeAdViews.get(AdPosition.CENTER).getImageList();
	}
}
