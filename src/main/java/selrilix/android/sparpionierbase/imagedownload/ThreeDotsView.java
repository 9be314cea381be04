/*
 * Draws a row of three dots in which a black dot marks the page being pulled toward. AdScrollView
 * calls moveLeft, moveCenter and moveRight while dragging, and startSlide once it snaps. All three
 * dots then slide toward the swipe side; when they finish, the middle dot turns black and both
 * outer dots fade and slide back in from the sides. The end of that return slide is reported to
 * OnAnimationEndListener, which the carousel uses to schedule its page swap.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class ThreeDotsView extends LinearLayout {
	// Enums:
	private enum DotPosition {LEFT, CENTER, RIGHT};
	// Static Fields:
	private static final Drawable dotDrawable;
	private static final Drawable dotBlackDrawable;
	private static final int dotSpacing;
	private static final int dotTopMargin;
	// Final Fields:
	private final TranslateAnimation[] dotOutAnimations = new TranslateAnimation[3];

	private final AnimationListener leftListener;
	private final AnimationListener rightListener;
	/**
	 * Fade-in plus slide-in sets that bring the outer dots back after a slide; both share one
	 * AlphaAnimation.
	 */
	private final AnimationSet[] slideSets = new AnimationSet[2];
	/**
	 * Index 0 enters from one own width to the left, index 1 from the right; the end listener of
	 * index 1 finishes the whole sequence.
	 */
	private final TranslateAnimation[] sideAnimations = new TranslateAnimation[2];
	/**
	 * Filled in onLayout: indices 0, 1 and 4 shift right and serve the LEFT state, while 2, 3 and
	 * 5 shift left and serve RIGHT.
	 */
	private final TranslateAnimation[] slideAnimations = new TranslateAnimation[6];
	// Fields:
	private final ImageView[] dots;
	private OnAnimationEndListener endListener;
	/**
	 * Which dot is black; the move methods change drawables only when this changes.
	 */
	private DotPosition state;


	static {
		dotDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.prod_ad_circle);
		dotBlackDrawable = ContextCompat.getDrawable(AppUtils.getAppContext(), R.drawable.prod_ad_circle_black);

		// Gap after each dot but the last, and the top margin, converted from 15 and 7 dp.
		dotSpacing = AppUtils.dpToPx(15.0f);
		dotTopMargin = AppUtils.dpToPx(7.0f);
	}

	public ThreeDotsView(final Context _context) {
		super(_context);

		this.endListener = null;
		this.state = DotPosition.CENTER;
		this.dots = new ImageView[3];

		LayoutParams alignFloor = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		alignFloor.gravity = Gravity.CENTER_HORIZONTAL;
		this.setLayoutParams(alignFloor);
		LayoutParams dotParams;

		for (int i = 0; i < 3; i++) {
			dotParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			dots[i] = new ImageView(_context);
			if (i!= 2)
				dotParams.setMargins(0, dotTopMargin , dotSpacing, 0); else
					dotParams.setMargins(0, dotTopMargin , 0, 0);
			dots[i].setLayoutParams(dotParams);
			this.addView(dots[i]);
		}



		// Set to LEFT first so moveCenter passes its guard and gives all three dots their first
		// drawables.
		state = DotPosition.LEFT;
		this.moveCenter();
		AlphaAnimation dotInAnimation = new AlphaAnimation(0.0f, 1.0f);
		dotInAnimation.setDuration(360);
		dotInAnimation.setInterpolator(new AccelerateInterpolator());


		sideAnimations[0] = createSlideAnimation(DotPosition.LEFT);
		sideAnimations[0].setInterpolator(new DecelerateInterpolator(3.0f));
		sideAnimations[1] = createSlideAnimation(DotPosition.RIGHT);
		sideAnimations[1].setInterpolator(new DecelerateInterpolator(3.0f));
		// These go on the outer dots' slide-out animations. Each acts only if the state still
		// matches its side, so of the two that end, only the one for the current side starts the
		// return slide.
		leftListener = createEndListener(sideAnimations,
				DotPosition.LEFT);
		rightListener = createEndListener(
				sideAnimations, DotPosition.RIGHT);

		// Ends the sequence: clearing the animations makes the dots draw at their laid-out places,
		// and the listeners on slideAnimations are dropped so the next startSlide sets them again.
		// endListener must have been set before any slide.
		sideAnimations[1].setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {

			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {

				for (int i = 0; i < 3; i++) {
					dots[i].clearAnimation();
					dots[i].invalidate();
				}

				for(TranslateAnimation ani:slideAnimations) {
					ani.setAnimationListener(null);
				}

				endListener.onAnimationEnd();
			}

		});

		// AnimationSet(false) lets each child keep its own interpolator.
		slideSets[0] = new AnimationSet(false);
		slideSets[0].addAnimation(dotInAnimation);
		slideSets[0].addAnimation(sideAnimations[0]);

		slideSets[1] = new AnimationSet(false);
		slideSets[1].addAnimation(dotInAnimation);
		slideSets[1].addAnimation(sideAnimations[1]);
	}

	public synchronized void moveRight() {
		if (state != DotPosition.RIGHT) {
			state = DotPosition.RIGHT;
			dots[0].setImageDrawable(dotDrawable);
			dots[1].setImageDrawable(dotDrawable);
			dots[2].setImageDrawable(dotBlackDrawable);
		}
	}

	public synchronized void moveLeft() {
		if (state != DotPosition.LEFT) {
			state = DotPosition.LEFT;
			dots[0].setImageDrawable(dotBlackDrawable);
			dots[1].setImageDrawable(dotDrawable);
			dots[2].setImageDrawable(dotDrawable);
		}
	}

	public synchronized void moveCenter() {
		if (state != DotPosition.CENTER) {
			state = DotPosition.CENTER;
			dots[0].setImageDrawable(dotDrawable);
			dots[1].setImageDrawable(dotBlackDrawable);
			dots[2].setImageDrawable(dotDrawable);
		}
	}

	/**
	 * Does nothing in CENTER, since a snap back to the middle needs no swap. It also needs
	 * onLayout to have filled slideAnimations.
	 */
	public void startSlide() {
		if (state == DotPosition.CENTER) {
			return;
		} else {
			if (state == DotPosition.LEFT) {
				dotOutAnimations[0] = slideAnimations[0];
				dotOutAnimations[1] = slideAnimations[4];
				dotOutAnimations[2] = slideAnimations[1];
			} else if (state == DotPosition.RIGHT) {
				dotOutAnimations[0] = slideAnimations[2];
				dotOutAnimations[1] = slideAnimations[5];
				dotOutAnimations[2] = slideAnimations[3];
			}

			dotOutAnimations[0].setAnimationListener(leftListener);
			dotOutAnimations[2].setAnimationListener(rightListener);
			for (int i = 0; i < 3; i++) {
				dots[i].startAnimation(dotOutAnimations[i]);
			}
		}
	}

	/**
	 * reverse picks 200 ms instead of 175 ms, and fillAfter keeps the dot at its end offset until
	 * the animation is cleared.
	 */
	private static TranslateAnimation createTranslate(final float leftEnd, final boolean reverse) {
		TranslateAnimation ret = new TranslateAnimation(0.0f, leftEnd, 0.0f,
				0.0f);
		if (reverse)
			ret.setDuration(200);
		else
			ret.setDuration(175);
		ret.setFillAfter(true);
		return ret;
	}

	/**
	 * Slides from one own width to the left (LEFT) or right back to the laid-out position over 600
	 * ms.
	 */
	private static TranslateAnimation createSlideAnimation(DotPosition position) {
		float factor = 1;
		if (position == DotPosition.LEFT)
			factor = -1;
		TranslateAnimation ret = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				factor, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		ret.setDuration(600);
		ret.setFillAfter(true);
		return ret;
	}

	private AnimationListener createEndListener(final TranslateAnimation[] additions, final DotPosition p) {
		return new AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {

			}

            @Override
			public void onAnimationRepeat(final Animation animation) {
			}

            @Override
			public void onAnimationEnd(final Animation animation) {
				// Clearing drops the fill-after offsets before the return slide, and the outer dot
				// that was black turns white because the middle one now carries the mark.
				if (state == p) {

					dots[1].setImageDrawable(dotBlackDrawable);

					for (int i = 0; i < 3; i++) {
						dots[i].clearAnimation();
						dots[i].invalidate();
					}

					if (state == DotPosition.RIGHT) {
						dots[2].setImageDrawable(dotDrawable);
					} else if (state == DotPosition.LEFT) {
						dots[0].setImageDrawable(dotDrawable);

					}

					dots[0].startAnimation(slideSets[0]);
					dots[2].startAnimation(slideSets[1]);
				}
			}
		};
	}

	public void setOnAnimationEndListener(OnAnimationEndListener onAnimationEndListener) {
		endListener = onAnimationEndListener;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

		super.onLayout(changed, left, top, right, bottom);

		// Rebuilt on each layout because the distances come from the middle dot's current edges.
		// The black outer dot moves by the middle dot's left edge, and the others move by its
		// right edge plus 20 px; for example, edges at 30 and 45 give shifts of 30 and 65 px.
		slideAnimations[0] = createTranslate(dots[1].getLeft(), true);
		slideAnimations[1] = createTranslate(dots[1].getRight()+ 20, false);
		slideAnimations[2] = createTranslate(-dots[1].getRight() - 20, false);
		slideAnimations[3] = createTranslate(-dots[1].getLeft(), true);
		slideAnimations[4] = createTranslate(dots[1].getRight() + 20, false);
		slideAnimations[5] = createTranslate(-dots[1].getRight() - 20, false);
	}

	public interface OnAnimationEndListener {
		public void onAnimationEnd();
	}
}
