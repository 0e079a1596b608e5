/*
 * Runs a flashcard lesson for one book chapter. LoadLessonTask fills a queue of review items for
 * each study mode, and the head of the current mode's queue is shown on a flipping card. In
 * passive and active modes the user grades the card with the right, wrong or I-know-it buttons. In
 * fib mode the user types the answer and checkAnswer grades it. recordAnswer updates the item's
 * counter and status, saves the score, moves the word back in its queue and refreshes the progress
 * computed from per-word weights. When the current mode's queue is fully done the lesson switches
 * mode, and when every mode is done the activity finishes.
 */
package org.belrenex.android.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.widget.CardButtons;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.DictionaryEntry;
import org.belrenex.android.model.ReviewItem;
import org.belrenex.android.model.StudyMode;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.util.AudioUrls;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;

public class LessonActivity extends BaseActivity {
	/**
	 * Requeue distances in list positions used by recordAnswer. A right answer from counter 0
	 * moves the word up to kFirstRightLimit places back, and from counter 1 up to
	 * kSecondRightLimit. A wrong answer from counter 1 moves it up to kFirstWrongLimit, and from a
	 * higher counter up to kDefaultWrongLimit. Every distance is capped by the queue size.
	 */
	private final int kFirstRightLimit = 10;
	private final int kMaxRightSteps = 3;
	private final int kSecondRightLimit = 20;
	private final int kFirstWrongLimit = 7;
	private final int kDefaultWrongLimit = 10;
	
	/**
	 * Tells whether the card shows the question or the answer side. setState uses it to show or
	 * hide the grading buttons, and setCheckboxCount uses it to choose the variant of the third
	 * checkbox.
	 */
	private enum LessonState {
		EShowingQuestion,
		EShowingAnswer;
	};

	/**
	 * Outcomes passed to recordAnswer; EIKnowIt marks a word learned in one step.
	 */
	private enum AnswerType {
		ERight, EWrong, EIKnowIt
	}
	private CardFlipper cardView;
	private CardButtons buttonsLine;
	private TranslationPanel translationPanel;
	private ImageButton iKnowItButton, rightButton, wrongButton, modeButton;
	private ProgressBar progressBar;
	private TextView wordsLeftLabel, learntLabel, progressLabelLeft, progressLabelRight, titleLabel;
	private ViewSwitcher checkBox1, checkBox2, checkBox3, checkBox3Brackets;
	private RelativeLayout wrongButtonLayout, rightButtonLayout;

	private ViewGroup topBar, progressBarLine, progressLabelsBar, topButtonsBar, bottomButtonsBar;
	private EditText answerInput;

	/**
	 * Read from the launching intent and used for repository queries, audio URLs and score saving.
	 */
	private Long bookChapterId;
	/**
	 * Always the head of the current mode's queue; reinsertCurrentWord replaces it after each
	 * answer.
	 */
	private ReviewItem currentWord;
	/**
	 * Details of currentWord, loaded by updateCardContent. When this is null the card is disabled
	 * and the audio and details buttons are hidden.
	 */
	private DictionaryEntry currentTranslation; 
	/**
	 * For each mode, the ids that recordAnswer left with status 1 during this session. Comparing
	 * its size with the queue size decides when a mode or the whole lesson is done.
	 */
	private Map<StudyMode, Set<Long>> doneIdsByType; 
	/**
	 * Ids moved out of a mode's done set when that mode is picked in the mode dialog. They stay
	 * excluded from the remaining weight in every mode, and any answer to them sends them to the
	 * end of the queue without changing their counter.
	 */
	private Set<Long> knownIds;
	private Map<StudyMode, List<ReviewItem>> wordsByType;
	/**
	 * Last weight recorded per id: max(1, 3 - counter) at load time, and 3 after a wrong answer.
	 */
	private Map<Long, Integer> weightById;
	/**
	 * Weight of the unfinished words when loading completed. Together with extraWeight it forms
	 * the denominator of the progress percentage.
	 */
	private Integer totalWeight;
	private StudyMode lessonType = StudyMode.passive;
	private LessonState state;
	/**
	 * Number of checkboxes currently ticked, so that setCheckboxCount switches only the ones that
	 * change.
	 */
	private int shownCheckboxes = 0;
	private ProgressDialog loadingDialog;
	private boolean ready = true;
	/**
	 * Per-visit answer counts: reset in onStart and reported to analytics in onStop.
	 */
	private int rightCount, wrongCount, iKnowCount;

	private final Handler handler = new Handler();
	/**
	 * Notified when the requested book resource arrives; it then sets the chapter title.
	 */
	private final ChapterObserver chapterObserver = new ChapterObserver(handler);
	private final AudioObserver audioObserver = new AudioObserver(new Handler());
	/**
	 * A single player reused for every pronunciation; it is reset before each file and released in
	 * onDestroy.
	 */
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * The launching intent must carry a bundle under "vocab_bundle". Every mode gets an empty done
	 * set and queue up front, so lookups by mode work before loading completes. The screen is
	 * cleared with reset until LoadLessonTask delivers the words.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lesson_view);
		bookChapterId = getIntent().getBundleExtra("vocab_bundle").getLong("bookChapterId");
		Logger.debug("Chapter ID: " + bookChapterId.toString());
		state = LessonState.EShowingQuestion;
		doneIdsByType = new HashMap<StudyMode, Set<Long>>();
		knownIds = new HashSet<Long>();
		weightById = new HashMap<Long, Integer>();
		wordsByType = new HashMap<StudyMode, List<ReviewItem>>();
		for (StudyMode type : StudyMode.values()) {
			doneIdsByType.put(type, new HashSet<Long>());
			wordsByType.put(type, new ArrayList<ReviewItem>());
		}
		cardView = new CardFlipper(findViewById(R.id.card_container), new CardFlipper.FlipListener() {

			// Reaching the back side from the question moves to the answer state, which shows the
			// grading buttons outside fib mode.
			@Override
			public void onSideChanged(Boolean front) {
				if (state == LessonState.EShowingQuestion) {
					setState(LessonState.EShowingAnswer);
				}				
			}

			// In fib mode a tap never flips the card; only checkAnswer flips it. A tap on the
			// question opens the text input, and a tap on the answer moves on. advanceOrFinish
			// returns true only when the mode's queue is done; there setLessonType slides in the
			// next card itself.
			@Override
			public boolean canFlip() {
				if (isFibMode()) {
					if (state == LessonState.EShowingQuestion) {
						if (translationPanel.isExpanded()) {
							translationPanel.collapse();
						}
						setInputVisible(true);
					} else {
						if (!advanceOrFinish()) {
							showNextCard();
						}
					}
					return false;
				} else {
					return true;
				}
			}
		});
		buttonsLine = new CardButtons(findViewById(R.id.lesson_cardButtonsLine));
		translationPanel = new TranslationPanel(findViewById(R.id.lesson_translation_frame));

		titleLabel = (TextView) findViewById(R.id.lesson_titleLabel);
		modeButton = (ImageButton) findViewById(R.id.lesson_selectModeButton);
		updateModeIcon();
		progressBar = (ProgressBar) findViewById(R.id.lesson_progressBar);
		wordsLeftLabel = (TextView) findViewById(R.id.lesson_wordsLeftLabel);
		learntLabel = (TextView) findViewById(R.id.lesson_learntLabel);
		progressLabelLeft = (TextView) findViewById(R.id.lesson_progressLabelLeft);
		progressLabelRight = (TextView) findViewById(R.id.lesson_progressLabelRight);
		wrongButton = (ImageButton) findViewById(R.id.lesson_wrongButton);
		rightButton = (ImageButton) findViewById(R.id.lesson_rightButton);
		iKnowItButton = (ImageButton) findViewById(R.id.lesson_iKnowItButton);

		wrongButtonLayout = (RelativeLayout) findViewById(R.id.rlWrongButton);
		rightButtonLayout = (RelativeLayout) findViewById(R.id.rlRightButton);
		
		// Both 200 ms fades are shared by all four checkbox switchers.
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(200);
		fadeInAnimation.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());

		checkBox1 = (ViewSwitcher) findViewById(R.id.lesson_checkbox1);
		checkBox1.setInAnimation(fadeInAnimation);
		checkBox1.setOutAnimation(fadeOutAnimation);
		checkBox2 = (ViewSwitcher) findViewById(R.id.lesson_checkbox2);
		checkBox2.setInAnimation(fadeInAnimation);
		checkBox2.setOutAnimation(fadeOutAnimation);
		checkBox3 = (ViewSwitcher) findViewById(R.id.lesson_checkbox3);
		checkBox3.setInAnimation(fadeInAnimation);
		checkBox3.setOutAnimation(fadeOutAnimation);
		// Starts hidden; once the count reaches 3, setCheckboxCount shows either this box or its
		// bracketed variant.
		checkBox3.setVisibility(View.GONE);
		checkBox3Brackets = (ViewSwitcher) findViewById(R.id.lesson_checkbox3_brackets);
		checkBox3Brackets.setInAnimation(fadeInAnimation);
		checkBox3Brackets.setOutAnimation(fadeOutAnimation);

		topBar = (ViewGroup) findViewById(R.id.lesson_topBar);
		progressBarLine = (ViewGroup) findViewById(R.id.lesson_progressBarLine);
		progressLabelsBar = (ViewGroup) findViewById(R.id.lesson_progressLabelsBar);
		topButtonsBar = (ViewGroup) findViewById(R.id.lesson_topButtonsBar);
		bottomButtonsBar = (ViewGroup) findViewById(R.id.lesson_bottomButtonsBar);

		answerInput = (EditText) findViewById(R.id.lesson_fibEditText);
		answerInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter submits the typed answer. The state moves to the answer side and the
				// keyboard is hidden before grading, so the card flip inside checkAnswer happens
				// with the normal layout restored.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						setState(LessonState.EShowingAnswer);
						setInputVisible(false);
						checkAnswer(answerInput.getText().toString());
					return true;
				}
				return false;
			}
		});

		ImageButton helpButton = (ImageButton) findViewById(R.id.lesson_helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});
		modeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordAnswer(AnswerType.ERight);
			}
		});
		wrongButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordAnswer(AnswerType.EWrong);
			}
		});
		iKnowItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordAnswer(AnswerType.EIKnowIt);
			}
		});
		buttonsLine.detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetails();
			}
		});
		buttonsLine.audioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Logger.info("Play button onClick");
				// The button stays disabled until playAudio runs after audioObserver reports the
				// downloaded file. Without a URL nothing is fetched and the button stays enabled.
				String audioFileUrl = AudioUrls.getAudioUrl(currentTranslation, bookChapterId);
				if (audioFileUrl != null) {
					buttonsLine.audioButton.setEnabled(false);
					ResourceProcessor.fetchFile(audioFileUrl, audioObserver);
				}
			}
		});

		FlurryAgent.logEvent("Flashcard Screen");
		GoogleAnalyticsTracker.getInstance().trackPageView("Flashcard Screen");
		reset();
	}

	/**
	 * Each start requests the book resource for the title and reloads every mode's queue in the
	 * background. The loading dialog is shown in both branches and is closed by LoadLessonTask;
	 * the hint popup appears only on the first visit.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug("request book");
		ResourceProcessor.fetchResourceById(Book2.class, null, chapterObserver);
		new LoadLessonTask().execute(bookChapterId);
		if (shouldShowHint()) {
			showLoading(true);
		    List<Pair<Integer, Integer>> pairs = new ArrayList<Pair<Integer, Integer>>();
		    pairs.add(new Pair<Integer, Integer>(R.drawable.hint_pic_4, R.string.lesson_help_content));
			PopupDialogs.createHintPopup(this, pairs).show();
		    markHintShown();
		} else {
			showLoading(true);
		}
		rightCount = 0;
		wrongCount = 0;
		iKnowCount = 0;
	}
	
	/**
	 * Reports learned and remaining counts and the per-visit answer counters, stops listening for
	 * the chapter and has the chapter statistics recomputed off the UI thread.
	 */
	@Override
	protected void onStop() {
		Map<String, String> mParams = new HashMap<String, String>();
		mParams.put("Words learned", String.valueOf(countLearned()));
		mParams.put("Words not learned", String.valueOf(countRemaining()));
		FlurryAgent.logEvent("Exercises Completion", mParams);
		super.onStop();
		GoogleAnalyticsTracker.getInstance().trackEvent("Flashcard Screen", "I know", null, iKnowCount);
		GoogleAnalyticsTracker.getInstance().trackEvent("Flashcard Screen", "I was right", null, rightCount);
		GoogleAnalyticsTracker.getInstance().trackEvent("Flashcard Screen", "I was wrong", null, wrongCount);
		GoogleAnalyticsTracker.getInstance().trackEvent("Exercises Completion", "Words learned", null, countLearned().intValue());
		GoogleAnalyticsTracker.getInstance().trackEvent("Exercises Completion", "Words not learned", null, countRemaining().intValue());
		getApplicationContext().getContentResolver().unregisterContentObserver(chapterObserver);
		new ResetProgressTask().execute();
	}


	/**
	 * The flag is an int in the default preferences; an absent value reads as 0, which means the
	 * hint has not been shown yet.
	 */
	private boolean shouldShowHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getInt("LESSON_HINT_IS_SHOWN", 0) == 0){
			return true;
		} else {
			return false;
		}
	}

	private void markHintShown() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("LESSON_HINT_IS_SHOWN", 1);
		editor.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pronunciation still being fetched would otherwise reach the released player.
		getApplicationContext().getContentResolver().unregisterContentObserver(audioObserver);
		mediaPlayer.release();
	}

	void reset() {
		progressBar.setProgress(0);
		wordsLeftLabel.setText("");
		learntLabel.setText("");
		progressLabelLeft.setText("");
		progressLabelRight.setText("");
		setState(LessonState.EShowingQuestion);
		setCheckboxCount(0, false);
	}

	private boolean isFibMode() {
		return (lessonType == StudyMode.fib);
	}
	
	/**
	 * Showing the input clears the old text, focuses the field and opens the soft keyboard. The
	 * top and bottom bars are hidden while typing and restored when the input is hidden.
	 */
	private void setInputVisible(boolean show) {
		InputMethodManager imm;
		if (show) {
			answerInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			answerInput.setText("");
			answerInput.setVisibility(View.VISIBLE);
			answerInput.requestFocus();
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(answerInput, 0);
		} else {
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
			answerInput.setVisibility(View.GONE);
		}
		setChromeVisible(!show);
		cardView.applyGravity(show);
	}

	private void setChromeVisible(boolean visible) {
		topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		progressBarLine.setVisibility(visible ? View.VISIBLE : View.GONE);
		progressLabelsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		topButtonsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		bottomButtonsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		buttonsLine.setContainerVisible(visible);
	}
	
	/**
	 * Reads every mode's queue from the repository and then sets up the first card, the weights
	 * and the mode icon on the UI thread.
	 */
	private final class LoadLessonTask extends AsyncTask<Long, Void, Map<StudyMode,List<ReviewItem>>> {
		@Override
		protected Map<StudyMode, List<ReviewItem>> doInBackground(Long... params) {
			for(StudyMode type: StudyMode.values()) {
				List<ReviewItem> tsList = VocabRepository.getTranslationsForChapter(bookChapterId, type);
				// A mode without words comes back as null and is kept as an empty list.
				if (tsList == null) {
					tsList = new ArrayList<ReviewItem>();
				}
				wordsByType.put(type, tsList);
				// lessonType changes only when it is already a non-passive mode. It then becomes
				// the last non-passive mode, in StudyMode order, that still has an item whose
				// status is not 1. A lesson in passive mode stays passive.
				if (!StudyMode.passive.equals(type) && !StudyMode.passive.equals(lessonType) && hasUnlearned(tsList)) {
					lessonType = type;
				}
			}
			return wordsByType;
		}

		private boolean hasUnlearned(List<ReviewItem> tsList) {
			for (ReviewItem ts:tsList) {
				if (ts.getStatus().getStatus() != 1) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * selectCurrentWord must run after the queues are filled. Weights follow max(1, 3 -
		 * counter): counter 0 gives 3, counter 1 gives 2, and counters 2 and 3 give 1. The card is
		 * drawn only after totalWeight exists, because updateProgress needs it.
		 */
		@Override
		protected void onPostExecute(Map<StudyMode, List<ReviewItem>> tsLessonTypeListMap) {
			super.onPostExecute(tsLessonTypeListMap);
			selectCurrentWord();		
			totalWeight = computeWeight();
			for (List<ReviewItem> tsList:tsLessonTypeListMap.values()) {
				for (ReviewItem ts:tsList) {
					weightById.put(ts.getId(),Math.max(1, 3 - ts.getStatus().getcValue()));
				}
			}
			updateModeIcon();
			showLoading(false);
			refreshCard();
		}
	}


	private void showHelp() {
		List<Pair<Integer, Integer>> pairs = new ArrayList<Pair<Integer, Integer>>();
		pairs.add(new Pair<Integer, Integer>(R.drawable.hint_pic_4, R.string.lesson_help_content));
		PopupDialogs.createHintPopup(this, pairs).show();
	}
	
	private void showDetails() {
		if (currentTranslation != null) {
			translationPanel.expand();
		}
	}
	
	/**
	 * Any open dialog is dismissed before a new one is shown, so repeated calls leave a single
	 * dialog.
	 */
	private void showLoading(Boolean show) {
		if (show) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			loadingDialog = ProgressDialog.show(this, "", "Loading lesson please wait...", true);
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}				
	}

	/**
	 * setLessonType runs first, so lessonType is already the chosen mode. The ids done in that
	 * mode then move to knownIds and its done set is emptied. They still count as learned, but
	 * they no longer count toward finishing that mode.
	 */
	private void showModeDialog() {
		LessonModeDialog.show(this, lessonType, new LessonModeDialog.ModeSelectListener() {
			@Override
			public void onModeSelected(StudyMode selectedMode) {
				setLessonType(selectedMode);
				knownIds.addAll(doneIdsByType.get(lessonType));
				doneIdsByType.get(lessonType).clear();
			}
		});
	}

	/**
	 * Selecting the current mode again does nothing. Otherwise the head of the new mode's queue
	 * becomes the current word and a new card slides in.
	 */
	private void setLessonType(StudyMode mode) {
		if (lessonType!= mode) {
			lessonType=mode;
			updateModeIcon();
			selectCurrentWord();
			showNextCard();
		}
	}

	private void updateModeIcon() {
		if (StudyMode.active.equals(lessonType)) {
			modeButton.setImageDrawable(getResources().getDrawable(R.drawable.select_mode_button_active));
		} else if (StudyMode.passive.equals(lessonType)) {
			modeButton.setImageDrawable(getResources().getDrawable(R.drawable.select_mode_button_passive));
		} else {
			modeButton.setImageDrawable(getResources().getDrawable(R.drawable.select_mode_button_fib));				
		}
	}

	/**
	 * updateCardContent must run before updateButtons, because the buttons depend on the
	 * currentTranslation it loads.
	 */
	private void refreshCard() {
		updateProgress();
		updateCheckboxes();
		updateCardContent();
		updateButtons();
	}

	private void updateButtons() {
		boolean card=false, sound=false, details=false;
		if (currentWord != null) {
			card = false; // no card support
			sound = (AudioUrls.getAudioUrl(currentTranslation, bookChapterId) != null);
			details = (currentTranslation!=null);				
			if (currentTranslation != null) {
				translationPanel.setWordDetails(currentTranslation);
			}
		}
		buttonsLine.showCards(sound, card, details);
	}

	/**
	 * Active and fib modes put the translation on the front and the base form on the back; passive
	 * mode reverses them. Without details, the card is emptied and disabled.
	 */
	private void updateCardContent() {
		currentTranslation = null;
		Logger.debug("update card");
		if (currentWord != null && currentWord.getTranslationId() != null) {
			currentTranslation = VocabRepository.getWordDetails(currentWord.getTranslationId());
		}
		if (currentTranslation != null) {
			Logger.debug("Translation:" + currentTranslation.getTranslation());
			cardView.setDisabled(false);
			if (StudyMode.active.equals(lessonType) || StudyMode.fib.equals(lessonType)) {
				if (StudyMode.active.equals(lessonType)) {
					cardView.setAskQuestionText(context.getString(R.string.think_of_english));
				} else {
					cardView.setAskQuestionText(context.getString(R.string.spell_english_for));
				}
				cardView.setBackTitle(context.getString(R.string.compare_with_key));
				cardView.setTopMainText(currentTranslation.getTranslation());
				cardView.setTopSecondaryText(currentTranslation.getPartfspeech());
				cardView.setBackMainText(currentTranslation.getBaseform());
				cardView.setBackSecondaryText(currentTranslation.getPartfspeech());
			} else if(StudyMode.passive.equals(lessonType)) {
				cardView.setAskQuestionText(context.getString(R.string.think_of_translation));
				cardView.setBackTitle(context.getString(R.string.compare_with_key));
				cardView.setTopMainText(currentTranslation.getBaseform());
				cardView.setTopSecondaryText(currentTranslation.getPartfspeech());
				cardView.setBackMainText(currentTranslation.getTranslation());
				cardView.setBackSecondaryText(currentTranslation.getPartfspeech());
			}
		} else {
			Logger.debug("wordDetails == null");
			cardView.setDisabled(true);
			cardView.setTopMainText("");
			cardView.setTopSecondaryText("");
			cardView.setBackMainText("");
			cardView.setBackSecondaryText("");
			cardView.setBackTitle("");
		}
		cardView.refresh();
	}
	
	private void updateProgress() {
		int weightLeft = computeWeight().intValue();
		int fullWeight = totalWeight + extraWeight;
		// The arithmetic is integer, so the percentage is truncated before Math.round sees it.
		// Example: totalWeight 30, extraWeight 2 and weightLeft 15 give 17 * 100 / 32 = 53. A
		// chapter without words has no weight and shows 0.
		int percentDone = fullWeight == 0 ? 0 : Math.round(((fullWeight-weightLeft)*100/fullWeight));
		int learnedWords = countLearned();
		progressBar.setProgress(percentDone);
		// countRemaining counts every item of every mode, so learned ids are subtracted to get the
		// words still left.
		wordsLeftLabel.setText(Integer.toString(countRemaining()-learnedWords));
		learntLabel.setText(Integer.toString(learnedWords));
		// The percentage label moves to the left side once progress passes 50.
		if (percentDone > 50) {
			progressLabelLeft.setText(Integer.toString(percentDone) + "%");
			progressLabelLeft.setVisibility(View.VISIBLE);
			progressLabelRight.setVisibility(View.INVISIBLE);
		} else {
			progressLabelRight.setText(Integer.toString(percentDone) + "%");
			progressLabelLeft.setVisibility(View.INVISIBLE);
			progressLabelRight.setVisibility(View.VISIBLE);
		}
	}

	private void updateCheckboxes() {
		if (currentWord != null) {
			setCheckboxCount(currentWord.getStatus().getcValue(), true);
		} else {
			setCheckboxCount(0, true);
		}
	}

	// Toggles only the checkboxes whose state differs between the old and the new count.
	private void setCheckboxCount(int count, Boolean animated) {
		Logger.debug("cVal" + Integer.toString(count));
		// Each condition is true only when the old and new counts fall on different sides of that
		// box. Going from 1 to 3 switches box 2 and the third pair; going from 3 to 0 switches
		// every box.
		if (shownCheckboxes > 0 != count > 0) {
			animateCheckbox(checkBox1, animated);
		}
		if (shownCheckboxes > 1 != count > 1) {
			animateCheckbox(checkBox2, animated);
		}
		if (shownCheckboxes > 2 != count > 2) {
			animateCheckbox(checkBox3, animated);
			animateCheckbox(checkBox3Brackets, animated);
		}
		// At count 3 the plain third box shows on the answer side and the bracketed one on the
		// question side; for other counts the visibility is left as it is.
		if (count == 3) {
			if (state.equals(LessonState.EShowingAnswer)) {
			checkBox3Brackets.setVisibility(View.GONE);
			checkBox3.setVisibility(View.VISIBLE);
			} else {
			checkBox3Brackets.setVisibility(View.VISIBLE);
			checkBox3.setVisibility(View.GONE);
			}
		}		
		shownCheckboxes = count;
	}

	/**
	 * showNext alternates between the switcher's two children, so a second call undoes the first.
	 */
	private static void animateCheckbox(ViewSwitcher checkBox, Boolean animated) {
		checkBox.showNext();
	}
	
	/**
	 * In fib mode the grading buttons stay hidden in both states, because the typed answer is
	 * graded instead. In other modes they appear only on the answer side.
	 */
	private void setState(LessonState newState) {
		state = newState;
		if (isFibMode()) {
			wrongButtonLayout.setVisibility(View.INVISIBLE);
			rightButtonLayout.setVisibility(View.INVISIBLE);
			iKnowItButton.setVisibility(View.INVISIBLE);			
		} else if (newState == LessonState.EShowingAnswer) {
			wrongButtonLayout.setVisibility(View.VISIBLE);
			rightButtonLayout.setVisibility(View.VISIBLE);
			iKnowItButton.setVisibility(View.VISIBLE);
		} else {
			wrongButtonLayout.setVisibility(View.INVISIBLE);
			rightButtonLayout.setVisibility(View.INVISIBLE);
			iKnowItButton.setVisibility(View.INVISIBLE);
		}
	}
	// Weight added to the total when a word is answered wrong.
	private Integer extraWeight=0;
	/**
	 * Inserting the word at pos and then removing index 0 moves it back. With [A,B,C,D] and pos 2
	 * the queue becomes [B,A,C,D]; with pos 4 it becomes [B,C,D,A]; B is the new current word. An
	 * unlearned word is capped at size minus the done count, so in ten words with three done it
	 * goes no further than index 7. currentWord must be the head of the queue and pos at most the
	 * queue size.
	 */
	private synchronized void reinsertCurrentWord(Integer byPositions) {
		List<ReviewItem> currentTSList = wordsByType.get(lessonType);
		int maxpos = currentTSList.size()-doneIdsByType.get(lessonType).size();
		int pos = byPositions;
		if (currentWord.getStatus().getStatus() != 1) {
			pos = Math.min(maxpos, byPositions);
		} 
		currentTSList.add(pos, currentWord);
		currentTSList.remove(0);
		currentWord = currentTSList.get(0);
	}
	

	
	/**
	 * The base form is split on commas and semicolons, and the typed text must equal one trimmed
	 * alternative, ignoring case. For example, "run; sprint" accepts "Sprint". The card flips
	 * after grading to show the key.
	 */
	private void checkAnswer(String answer) {
		AnswerType correct = AnswerType.EWrong;
		Logger.debug("correct Answers:" + currentTranslation.getBaseform());
		for (String aString:currentTranslation.getBaseform().split("[,;]")) {
			Logger.debug(answer + "=?" + aString.trim());
			if (answer.equalsIgnoreCase(aString.trim())) {
				correct = AnswerType.ERight;
				break;
			}
		}
		recordAnswer(correct);
		cardView.flip();
	}

	/**
	 * The grading buttons stay unclickable until showNextCard's halfway callback. Every answer
	 * stamps the time and raises the view count. The requeue distance depends on the counter
	 * before the answer: a right answer from 1 with 12 items gives min(20, 12) = 12, which is the
	 * end of the queue.
	 */
	private void recordAnswer(AnswerType answerType) {
		rightButton.setClickable(false);		
		wrongButton.setClickable(false);		
		iKnowItButton.setClickable(false);
		int requeueByPosition;
		ReviewItem.ReviewStatus status = currentWord.getStatus();
		status.setTimestamp(System.currentTimeMillis());
		status.setViewCount(status.getViewCount()+1);
		Integer remaining = wordsByType.get(lessonType).size();
		if (knownIds.contains(currentWord.getId())){
			requeueByPosition = remaining;
		} else if (answerType == AnswerType.ERight) {
			rightCount++;
			Integer oldCValue = status.getcValue(); 
			// The counter stops at 3, and reaching 3 marks the word learned.
			status.setcValue(Math.min(status.getcValue()+1, 3));
			if (status.getcValue() > 2) {
				status.setStatus(1);
			}
			switch(oldCValue.intValue()) {
			case 0:
				requeueByPosition = Math.min(kFirstRightLimit, remaining);
				break;
			case 1: 
				requeueByPosition = Math.min(kSecondRightLimit, remaining);
				break;
			default:
				requeueByPosition = remaining;
				break;
			}			
		} else if (answerType == AnswerType.EWrong) {
			wrongCount++;
			// A wrong answer resets the counter and turns a learned word into status 3.
			// extraWeight grows by the gap between the stored weight and 3; a word stored at
			// weight 1 adds 2 to the denominator.
			status.setIsnegativefactor(true);
			Integer oldCValue = status.getcValue(); 
			status.setcValue(0);
			if (status.getStatus()==1) {
				status.setStatus(3);
			}
			extraWeight += 3 - weightById.get(currentWord.getId()) ;
			weightById.put(currentWord.getId(), 3);
			switch(oldCValue.intValue()) {
			case 0:
				requeueByPosition = Math.min(3, remaining);
				break;
			case 1: 
				requeueByPosition = Math.min(kFirstWrongLimit, remaining);
				break;
			default:
				requeueByPosition = Math.min(kDefaultWrongLimit, remaining);
				break;
			}			
		} else if (answerType == AnswerType.EIKnowIt) {
			iKnowCount++;
			status.setcValue(3);
			status.setStatus(1);
			requeueByPosition = remaining;
		} else{
			Logger.debug("Unknown answer");
			return;
		}
		updateCheckboxes();
		// The done set follows the new status, so a wrong answer removes a word previously done in
		// this mode.
		if (status.getStatus() == 1) {
			doneIdsByType.get(lessonType).add(currentWord.getId());
		} else { 
			doneIdsByType.get(lessonType).remove(currentWord.getId());
		}
		VocabRepository.saveTsScore(bookChapterId, currentWord.getId(), status.getcValue(), status.getViewCount(), status.getStatus());
		updateProgress();
		reinsertCurrentWord(requeueByPosition);
		// In fib mode the next card waits for a tap, which canFlip handles.
		if (!isFibMode()) {
			if (!advanceOrFinish()) {
				showNextCard();
			}
		}
	}

	/**
	 * If every mode is done, the activity finishes and returns false. If only the current mode is
	 * done, it steps through at most three modes to the first one with words, switches to it and
	 * returns true. Otherwise it returns false.
	 */
	private boolean advanceOrFinish() {
		// show next
		if (allDone()) {
			Toast.makeText(this, getResources().getString(R.string.flashcard_lesson_well_done), Toast.LENGTH_LONG).show();
			finish();
			return false;
		} else if(doneIdsByType.get(lessonType).size() >= wordsByType.get(lessonType).size()) {
			StudyMode next = lessonType;
			for (int i=0;i < 3; i++) {
				next = nextLessonType(next);
				if(wordsByType.get(next).size() > 0) {
					break;
				}
			}
			if (next != null) {
				setLessonType(next);
			}
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * A mode with an empty queue counts as done.
	 */
	private boolean allDone() {
		for(StudyMode type:doneIdsByType.keySet()) {
			if (doneIdsByType.get(type).size() < wordsByType.get(type).size() ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The card content changes at the halfway point of the slide, so the old word is never shown
	 * with the new text.
	 */
	private void showNextCard() {
		if(translationPanel.isExpanded()) {
			translationPanel.collapse();
		}
		cardView.slideOut(new CardFlipper.OnHalfwayListener() {
			@Override
			public void onHalfway() {
				cardView.showFront();
				setState(LessonState.EShowingQuestion);
				refreshCard();
				rightButton.setClickable(true);		
				wrongButton.setClickable(true);		
				iKnowItButton.setClickable(true);		
			}
		});
	}

	/**
	 * Cycles passive, active, fib and back to passive; any other mode maps to passive.
	 */
	private StudyMode nextLessonType(StudyMode type) {
		StudyMode possible;
		if (StudyMode.passive.equals(type)){
			possible = StudyMode.active;
		} else if (StudyMode.active.equals(type)) {
			possible = StudyMode.fib;
		} else {
			possible = StudyMode.passive;
		}
		return possible;
	}
	
	/**
	 * Plays the cached copy of the pronunciation only if the file exists. The audio button is
	 * re-enabled on every path, including a missing URL or an IOException.
	 */
	private void playAudio() {
		String audioFileUrl = AudioUrls.getAudioUrl(currentTranslation, bookChapterId);
		if (audioFileUrl != null) {
			String pathToFile = FileCache.getFilePath(audioFileUrl, VocabApplication.getInstance(), FileCache.StorageType.CACHE_FILE);
			mediaPlayer.reset();
			try {
				final File file = new File(pathToFile);
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					mediaPlayer.setDataSource(fis.getFD());
					fis.close();
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			} catch (IOException e) {
				Logger.logThrowable(e);
			} finally {
				buttonsLine.audioButton.setEnabled(true);
			}
		} else {
			buttonsLine.audioButton.setEnabled(true);
		}

	}
	/**
	 * The union of known ids and every mode's done set, so an id done in two modes counts once.
	 */
	private Integer countLearned() {
		Set<Long> doneSet = new HashSet<Long>(knownIds); 
		for (Set<Long> ids:doneIdsByType.values()) {
			doneSet.addAll(ids);
		}
		return doneSet.size();
	}
	
	/**
	 * Counts every queued item across all modes, including learned ones.
	 */
	private Integer countRemaining() {
		int toDo = 0;
		for (List<ReviewItem> items:wordsByType.values()) {
			toDo += items.size();
		}			
		return toDo;
	}

	/**
	 * Sums max(1, 3 - counter) over the items that are neither done in their mode nor known;
	 * counters 0, 1 and 3 give 3 + 2 + 1 = 6. It reads the live counters, not weightById.
	 */
	private Integer computeWeight() {
		int result = 0;
		for (StudyMode type: wordsByType.keySet()) {
			List<ReviewItem> tsList = wordsByType.get(type);
			for (ReviewItem ts:tsList) {
				if (!doneIdsByType.get(type).contains(ts.getId()) && !knownIds.contains(ts.getId())) {
					result += Math.max(1, 3 - ts.getStatus().getcValue());
				}
			}
		}
		return result;
	}
	
	/**
	 * With an empty queue the previous current word is kept.
	 */
	private void selectCurrentWord() {
		List<ReviewItem> tsList = wordsByType.get(lessonType);
		if (tsList.size() > 0) {
			currentWord = tsList.get(0);				
		}
	}
	
    /**
     * Unregisters itself on the first change, so each fetch triggers one playback on the UI
     * thread.
     */
    private class AudioObserver extends ToastObserver {
    	public AudioObserver(Handler aHandler){
    		super(aHandler);
    	}
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getApplicationContext().getContentResolver().unregisterContentObserver(this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoading(false);
					playAudio();
				}
			});
		}
    }

	/**
	 * Reads the chapter once the resource arrives. Only the label update is posted to the UI
	 * thread.
	 */
	private final class ChapterObserver extends ToastObserver {
		public ChapterObserver(Handler aHandler) {
			super(aHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getApplicationContext().getContentResolver().unregisterContentObserver(chapterObserver);
			Logger.debug("book received");
			Chapter chapter = VocabRepository.getResource(Chapter.class, bookChapterId);
			if (chapter == null) {
				showMessage(null);
			} else {
				final String title = (chapter == null) ? "" : chapter.getName();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						titleLabel.setText(title);
					}
				});
			}
		}
	}

	/**
	 * Recomputes the chapter statistics in the background after the lesson stops.
	 */
	private final class ResetProgressTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			VocabRepository.refreshChapterStats(bookChapterId);
			return null;
		}		
	}
}
