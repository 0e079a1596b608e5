/*
 * Runs a two-half flip animation between the card's front view (topView) and back view, plus a
 * slide-out/slide-in transition and a choice of top or bottom gravity for the card. A tap on
 * either face calls flip(), which rotates the visible face away. This class is also the listener
 * for that animation, and its onAnimationEnd posts run(). run() swaps which face is visible and
 * rotates the new face back into place. The fields frontShowing, flipping and animStage carry the
 * flip's state between these callbacks, and the FlipListener is asked before each flip and told
 * when the side changes.
 */
package org.belrenex.android.activity;

import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.util.Logger;

public final class CardFlipper implements Animation.AnimationListener,
		Runnable {

	private View container;
	private View topView;
	private View backView;

	private boolean frontShowing = true;
	private boolean flipping = false;
	/**
	 * Starts true, so taps on either face do nothing until setDisabled(false) is called.
	 */
	private boolean disabled = true;
	/**
	 * 0 while the first half of a flip runs, 1 during the second half and 2 once it is done; both
	 * halves report to the same onAnimationEnd, which uses this to tell them apart.
	 */
	private int animStage = 0;
	private TextView topMainText;
	private TextView topSecondaryText;
	private TextView backMainText;
	private TextView backSecondaryText;
	private TextView backTitle;
	private TextView askQuestionTitle;

	private FlipListener listener;

	public CardFlipper(View cardContainer, FlipListener flipListener) {
		this.listener = flipListener;

		this.container = cardContainer;

		this.topView = cardContainer.findViewById(R.id.CardTopView);
		this.backView = cardContainer.findViewById(R.id.CardBackView);

		// The back starts GONE, so only the front takes layout space and taps until the first
		// flip.
		topView.setVisibility(View.VISIBLE);
		backView.setVisibility(View.GONE);

		topMainText = (TextView) topView.findViewById(R.id.CardTopMainText);
		topSecondaryText = (TextView) topView
				.findViewById(R.id.CardTopSecondaryText);

		backMainText = (TextView) backView.findViewById(R.id.CardBackMainText);
		backSecondaryText = (TextView) backView
				.findViewById(R.id.CardBackSecondaryText);

		backTitle = (TextView) backView.findViewById(R.id.tvCardTitle);
		askQuestionTitle = (TextView) cardContainer
				.findViewById(R.id.tvCardTitleAskQuestion);

		topView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap is ignored while disabled or while a flip is still running, so a second
				// tap cannot start an overlapping rotation; the listener gets the final say
				// through canFlip().
				if (!disabled && !flipping) {
					if (listener.canFlip()) {
						flip();
					}
				}
			}
		});

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!disabled && !flipping) {
					if (listener.canFlip()) {
						flip();
					}
				}
			}
		});
	}

	public void setDisabled(boolean disable) {
		this.disabled = disable;
	}

	public void refresh() {
		topView.invalidate();
		topView.requestLayout();
	}

	public interface OnHalfwayListener {
		public void onHalfway();
	}

	/**
	 * Slides the whole container left by its own width, calls the listener, then slides it back in
	 * from the right; with a width of 480 the container moves from 0 to -480 and then from 480 to
	 * 0, each over 500 ms.
	 */
	public void slideOut(final OnHalfwayListener halfwayListener) {
		Logger.debug(new Integer(container.getWidth()).toString());
		TranslateAnimation anim = new TranslateAnimation(0, container
				.getWidth()
				* -1, 0, 0);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		container.startAnimation(anim);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				Logger.debug("second part");
				// Called before the incoming slide starts, so content changed here is already in
				// place when the container comes back into view.
				halfwayListener.onHalfway();
				Logger.debug(new Integer(container.getWidth()).toString());
				TranslateAnimation anim = new TranslateAnimation(container.getWidth(), 0, 0, 0);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(500);
				container.startAnimation(anim);
			}
		});

	}

	/**
	 * Resets to the front at once, with no animation; clearAnimation removes any fill-after
	 * rotation left on topView so it is drawn unrotated.
	 */
	public void showFront() {
		frontShowing = true;
		backView.setVisibility(View.GONE);
		topView.setVisibility(View.VISIBLE);
		topView.clearAnimation();
	}

	public void flip() {
		flipping = true;
		animStage = 0;

		if (frontShowing) {
			rotate(0, 90);
		} else {
			rotate(0, -90);
		}

		// Toggled only after rotate() has run, so rotate() still picks the face that is currently
		// showing; from here on frontShowing names the side being flipped to.
		frontShowing = !frontShowing;
	}

	/**
	 * Starts the first half of a flip on the face that is showing now, turning it from start to
	 * end about the centre of topView with an accelerating motion.
	 */
	private void rotate(float start, float end) {
		// Find the center of the card
		final float centerX = topView.getWidth() / 2.0f;
		final float centerY = topView.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final RotationAnimation rotation = new RotationAnimation(start, end, centerX,
				centerY);
		rotation.setDuration(500);
		// Fill-after keeps the outgoing face at its end position, edge-on, until run() hides it,
		// so it does not jump back to flat between the two halves.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(this);

		if (frontShowing) {
			topView.startAnimation(rotation);
		} else {
			backView.startAnimation(rotation);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the first half reports the new side to the listener and posts run() for the
		// second half; the end of the second half clears flipping so taps work again.
		if (animStage == 0) {
			listener.onSideChanged(frontShowing);
			// Posting defers the visibility swap and the new animation until after this callback
			// returns, instead of starting an animation from inside another one's end handler.
			topView.post(this);
			animStage = 1;
		} else {
			animStage = 2;
			flipping = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Not used
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Not used
	}

	/**
	 * Second half of a flip: hides the outgoing face, shows and focuses the incoming one, and
	 * rotates it from ±90 back to 0 with a decelerating motion; the sign mirrors the first half (0
	 * to 90 from the front, 0 to -90 from the back).
	 */
	@Override
	public void run() {
		float centerX = topView.getWidth() / 2.0f;
		float centerY = topView.getHeight() / 2.0f;
		RotationAnimation rotation;

		if (!frontShowing) {
			topView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);
			backView.requestFocus();

			rotation = new RotationAnimation(-90, 0, centerX,
					centerY);
		} else {
			backView.setVisibility(View.GONE);
			topView.setVisibility(View.VISIBLE);
			topView.requestFocus();

			rotation = new RotationAnimation(90, 0, centerX,
					centerY);
		}

		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(this);

		if (!frontShowing) {
			backView.startAnimation(rotation);
		} else {
			topView.startAnimation(rotation);
		}
	}

	public void setTopMainText(String newText) {
		topMainText.setText(newText);
	}

	public void setTopSecondaryText(String newText) {
		topSecondaryText.setText(newText);
	}

	public void setBackTitle(String newText) {
		backTitle.setText(newText);
	}

	public void setAskQuestionText(String newText) {
		askQuestionTitle.setText(newText);
	}

	public void setBackMainText(String newText) {
		backMainText.setText(newText);
	}

	public void setBackSecondaryText(String newText) {
		backSecondaryText.setText(newText);
	}

	/**
	 * Moves the card to the bottom of its FrameLayout parent when text input is on and to the top
	 * otherwise, centred horizontally in both cases; the container's layout params must be
	 * FrameLayout params or the cast fails.
	 */
	public void applyGravity(boolean isTextInputOn) {
		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();

		if (isTextInputOn) {
			frameLayoutParams.gravity = Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL;
		} else {
			frameLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}

		container.setLayoutParams(frameLayoutParams);
		container.requestLayout();
	}

	/**
	 * canFlip() is asked on every accepted tap; onSideChanged() gets the side now showing (true
	 * for the front) at the midpoint, before the second half starts.
	 */
	public interface FlipListener {
		boolean canFlip();

		void onSideChanged(Boolean front);
	}
}
