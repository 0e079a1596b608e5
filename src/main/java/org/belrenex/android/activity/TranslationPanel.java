/*
 * Manages a translation panel that slides down into view and back up, showing formatted dictionary
 * details in a scrollable text view. expand() first moves the panel relative to its text and a 50
 * dp bar, then makes it visible and slides it in by the flexible content's height. collapse()
 * slides it up by that height and hides it when the animation ends. The expanded flag tracks the
 * state and is also how the details button decides to collapse.
 */
package org.belrenex.android.activity;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import org.belrenex.android.model.DictionaryEntry;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.util.FontSettings;

public class TranslationPanel {
	private boolean expanded;
	private View container;
	private TextView textView;
	private View flexibleContent;
	private Button detailsButton;

	public TranslationPanel(View box) {
		container = box;

		flexibleContent = box
				.findViewById(R.id.lesson_translation_flexible_content);
		textView = (TextView) box.findViewById(R.id.lesson_translation_text);
		// Makes long translations scroll inside the text view instead of being cut off.
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		detailsButton = (Button) box
				.findViewById(R.id.lesson_translation_details_btn);
		detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The details button only collapses the panel and does nothing while it is
				// collapsed.
				if (expanded)
					collapse();
			}
		});
	}

	public void setWordDetails(DictionaryEntry worddetails) {
		// Scrolls back to the top so a new entry does not open at the previous entry's scroll
		// position.
		textView.scrollTo(0, 0);
		textView.setText(FontSettings.formatTranslation(worddetails.getBaseform(), worddetails));
	}

	private int getContentHeight() {
		return flexibleContent.getHeight();
	}

	/**
	 * Offsets the panel by its window top minus the text view's window top, plus a 50 dp bar,
	 * minus its current top; at density 2 the bar is 100 px.
	 */
	private void adjustPosition() {
		// Calculation for Position
		int[] panelLoc = new int[] { 0, 0 };
		container.getLocationInWindow(panelLoc);
		int[] contentLoc = new int[] { 0, 0 };
		textView.getLocationInWindow(contentLoc);
		float scale = container.getContext().getResources()
				.getDisplayMetrics().density;
		int barHeight = (int) (50 * scale);

		// Adjust Position
		container.offsetTopAndBottom(panelLoc[1] - contentLoc[1] + barHeight
				- container.getTop());
		container.forceLayout();
	}

	public void expand() {
		expanded = true;

		adjustPosition();

		container.setVisibility(View.VISIBLE);
		TranslateAnimation anim = new TranslateAnimation(0, 0,
				(getContentHeight() * -1), 0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		container.startAnimation(anim);
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public void collapse() {
		expanded = false;
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				(getContentHeight() * -1));
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// INVISIBLE at the end keeps the panel from showing again at its resting place
				// once the slide-up finishes, while it still holds its layout space.
				container.setVisibility(View.INVISIBLE);
			}
		});
		container.startAnimation(anim);
	}
}
