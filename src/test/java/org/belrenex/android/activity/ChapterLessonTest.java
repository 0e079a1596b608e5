/*
 * Drives ChapterSelection and LessonActivity under Robolectric against the content-server
 * replacement that TestSupport starts. Every test signs in with the code "FREEAPP" and works on
 * book 1 and its chapters 101 and 102; library() adds the store's products and savedWord() stores
 * chapter 101 with translation 5011 as its one saved word. Screens get their arguments in a Bundle
 * under the "vocab_bundle" extra, and after any step that starts a service the test calls
 * TestSupport.runServices so results and observers land before the asserts. Lesson steps idle the
 * main looper for two seconds so card animations finish.
 */
package org.belrenex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrenex.android.TestSupport;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.reader.Reader;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.Product;
import org.belrenex.android.model.ReviewItem;
import org.belrenex.android.model.StudyMode;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.util.AudioUrls;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.FontSettings;
import org.belrenex.stub.server.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J17-J23: the chapter list of a book, its downloads and banners; the lessons of a chapter's saved words. */
@RunWith(RobolectricTestRunner.class)
public class ChapterLessonTest {

	/**
	 * One saved word makes both the book and chapter 101 read 0/3, with a progress bar max of 3;
	 * chapter 102, not downloaded, shows the download text in place of its statistics, and row 2
	 * is the sub-product for sale with its price.
	 */
	@Test
	public void chapterListShowsStatesProgressSubProductsBannerAndHint() throws Exception {
		library();
		savedWord();
		ChapterSelection a = chapters();
		assertEquals("0/3", text(a.findViewById(R.id.tvBookStatistics)));
		assertEquals("Chapter 1: The Lamp", text(row(a, 0, R.id.tvChapterName)));
		assertEquals("0/3", text(row(a, 0, R.id.tvChapterStatistics)));
		assertEquals(3, ((ProgressBar) row(a, 0, R.id.pbChapterProgress)).getMax());
		assertEquals(a.getString(R.string.download_button_text), text(row(a, 1, R.id.tvChapterStatistics)));
		assertEquals("Chapter 3: The Storm", text(row(a, 2, R.id.tvSubProductName)));
		assertEquals("0.99 USD", text(row(a, 2, R.id.tvBtnPriceText)));
		assertTrue(((ImageView) a.findViewById(R.id.banner1)).getDrawable() != null);
		// the hint blinks on the chapter whose words are still to learn, not on the product to buy
		assertEquals(0.3f, row(a, 0, R.id.btnChapterStatus).getAlpha(), 0);
		assertEquals(1f, row(a, 2, R.id.ivBtnPrice).getAlpha(), 0);
	}

	/**
	 * Chapter 101's download hides its button and opens Reader on that chapter; chapter 102 then
	 * fails once and succeeds on a retry.
	 */
	@Test
	public void downloadFetchesChapterAndOpensReaderOrShowsTheError() throws Exception {
		ContentServer server = library();
		ChapterSelection a = chapters();
		row(a, 0, R.id.btnChapterStatus).performClick();
		TestSupport.runServices();
		assertEquals(View.INVISIBLE, row(a, 0, R.id.btnChapterStatus).getVisibility());
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
		assertEquals(101L, reader.getBundleExtra("vocab_bundle").getLong("bookChapterId"));

		// Taking 102 out of book 1's chapters on the server makes the next fetch of that chapter
		// fail.
		server.account(TestSupport.EMAIL).books.get(1L).remove(102L);
		row(a, 1, R.id.btnChapterStatus).performClick();
		// Checked before runServices: the button is disabled on the click itself, while the
		// service intent is only recorded.
		assertFalse(row(a, 1, R.id.btnChapterStatus).isEnabled());
		TestSupport.runServices();
		assertEquals(a.getString(R.string.operation_error_code), ShadowToast.getTextOfLatestToast());
		assertTrue(row(a, 1, R.id.btnChapterStatus).isEnabled());
		assertEquals(View.VISIBLE, row(a, 1, R.id.tvChapterStatistics).getVisibility());
		// The first Reader intent was already taken at 1154, so null here means the failed
		// download started none.
		assertNull(shadowOf(a).getNextStartedActivity());
		// a retry reaches the server again
		server.account(TestSupport.EMAIL).books.get(1L).add(102L);
		row(a, 1, R.id.btnChapterStatus).performClick();
		TestSupport.runServices();
		assertEquals(View.INVISIBLE, row(a, 1, R.id.btnChapterStatus).getVisibility());
	}

	/**
	 * The click starts a loader animation on the button's background. The first sleep and idle let
	 * any step already queued run, so the level read then is the one that must stay; 300 ms later,
	 * with the activity destroyed, it must be unchanged.
	 */
	@Test
	public void leavingWhileAChapterDownloadsStopsItsLoader() throws Exception {
		library();
		ActivityController<ChapterSelection> screen = Robolectric.buildActivity(ChapterSelection.class, book(1L)).setup();
		TestSupport.runServices();
		ChapterSelection a = screen.get();
		row(a, 0, R.id.btnChapterStatus).performClick();
		Drawable loader = row(a, 0, R.id.btnChapterStatus).getBackground();
		screen.pause().stop().destroy();
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
		int level = loader.getLevel();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(level, loader.getLevel());
	}

	/**
	 * Banner 1 opens ProductDetailsActivity with the long extra "ac" 2. The share control is the
	 * banner container's last child; its answer comes on another thread, so the loop sleeps and
	 * idles up to 50 times, about a second, until a toast appears.
	 */
	@Test
	public void bannersOpenProductDetailsAndShareOnFacebook() throws Exception {
		library();
		ChapterSelection a = chapters();
		a.findViewById(R.id.banner1).performClick();
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2L, details.getLongExtra("ac", -1));
		ViewGroup screen = (ViewGroup) a.findViewById(R.id.banner1).getParent();
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(a.getString(R.string.facebook_updated_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flashcardsFlipScoreAndFinishTheLesson() throws Exception {
		LessonActivity a = lesson();
		assertEquals("lighthouse", text(a.findViewById(R.id.CardTopMainText)));
		tap(a, R.id.CardTopView);
		assertEquals(View.VISIBLE, a.findViewById(R.id.CardBackView).getVisibility());
		assertEquals("Leuchtturm", text(a.findViewById(R.id.CardBackMainText)));
		tap(a, R.id.lesson_rightButton);
		assertEquals(1, (int) status(StudyMode.passive).getcValue());
		assertEquals("11%", text(a.findViewById(R.id.lesson_progressLabelRight)));
		tap(a, R.id.CardTopView);
		tap(a, R.id.lesson_wrongButton);
		assertEquals(0, (int) status(StudyMode.passive).getcValue());
		assertEquals(2, (int) status(StudyMode.passive).getViewCount());
		tap(a, R.id.CardTopView);
		tap(a, R.id.lesson_iKnowItButton);
		assertEquals(1, (int) status(StudyMode.passive).getStatus());
		assertEquals("1", text(a.findViewById(R.id.lesson_learntLabel)));
		// the passive cards are done: the active ones ask for the English word
		assertEquals("Leuchtturm", text(a.findViewById(R.id.CardTopMainText)));
		tap(a, R.id.CardTopView);
		tap(a, R.id.lesson_iKnowItButton);
		// Three typed answers, each confirmed by tapping the card's back, finish the lesson with
		// the well-done toast.
		for (int i = 0; i < 3; i++) {
			tap(a, R.id.CardTopView);
			answer(a, "lighthouse");
			tap(a, R.id.CardBackView);
		}
		assertEquals(a.getString(R.string.flashcard_lesson_well_done), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	/**
	 * Position 2 of the mode dialog is fill-in-the-blank. "lamp" counts a view but no right answer
	 * and shows the expected "lighthouse" on the back; "Lighthouse" is then accepted, so a capital
	 * first letter does not fail the check.
	 */
	@Test
	public void fillInTheBlankChecksTheTypedBaseForm() throws Exception {
		LessonActivity a = lesson();
		chooseMode(a, 2);
		tap(a, R.id.CardTopView);
		answer(a, "lamp");
		assertEquals(1, (int) status(StudyMode.fib).getViewCount());
		assertEquals(0, (int) status(StudyMode.fib).getcValue());
		assertEquals("lighthouse", text(a.findViewById(R.id.CardBackMainText)));
		tap(a, R.id.CardBackView);
		tap(a, R.id.CardTopView);
		answer(a, "Lighthouse");
		assertEquals(1, (int) status(StudyMode.fib).getcValue());
	}

	@Test
	public void modesAndChaptersWithoutWordsArePassedOver() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		// the server's lesson sets of "lighthouse" have no active mode
		server.account(TestSupport.EMAIL).lessonSets.put(101L, new ArrayList<Map<String, Object>>(List.of(
				Map.of("id", 1L, "type", "0", "translationId", 5011L), Map.of("id", 3L, "type", "2", "translationId", 5011L))));
		// Synced again so the changed lesson sets reach the local database; savedWord's
		// runServices runs the recorded intents.
		VocabApplication.getInstance().getSyncManager().sync(null);
		savedWord();
		// Chapter 102 was never downloaded and has no saved word, yet its lesson opens, at 0%.
		assertEquals("0%", text(lesson(102L).findViewById(R.id.lesson_progressLabelRight)));
		LessonActivity a = lesson(101L);
		tap(a, R.id.CardTopView);
		tap(a, R.id.lesson_iKnowItButton);
		assertEquals(a.getString(R.string.spell_english_for), text(a.findViewById(R.id.tvCardTitleAskQuestion)));
	}

	/**
	 * The dialog lists three modes; position 1 asks for the English word from the German one, and
	 * position 0 switches back to showing the English word.
	 */
	@Test
	public void modeDialogSwitchesTheLessonMode() throws Exception {
		LessonActivity a = lesson();
		ListView modes = chooseMode(a, 1);
		assertEquals(3, modes.getAdapter().getCount());
		assertTrue(((RadioButton) modes.getAdapter().getView(0, null, modes).findViewById(R.id.modeListItemRadio)).isChecked());
		assertEquals(a.getString(R.string.think_of_english), text(a.findViewById(R.id.tvCardTitleAskQuestion)));
		assertEquals("Leuchtturm", text(a.findViewById(R.id.CardTopMainText)));
		chooseMode(a, 0);
		assertEquals("lighthouse", text(a.findViewById(R.id.CardTopMainText)));
	}

	/**
	 * Font size 2 wraps the details in <big>, which Html.fromHtml turns into the one
	 * RelativeSizeSpan checked. The card's second line slot opens the translation panel and the
	 * fourth plays audio: the file is fetched through the services into the file cache, and the
	 * first MediaPlayer created must be started. The media info provider gives every source a 1000
	 * ms length, so preparing succeeds.
	 */
	@Test
	public void detailsPanelShowsTheTranslationAndAudioPlays() throws Exception {
		FontSettings.setFontSize(RuntimeEnvironment.getApplication(), 2);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		LessonActivity a = lesson();
		((ViewGroup) a.findViewById(R.id.lesson_cardLineSlot_2)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.lesson_translation_frame).getVisibility());
		Spanned details = (Spanned) ((TextView) a.findViewById(R.id.lesson_translation_text)).getText();
		assertTrue(details.toString().contains("Leuchtturm"));
		assertEquals(1, details.getSpans(0, details.length(), RelativeSizeSpan.class).length);

		((ViewGroup) a.findViewById(R.id.lesson_cardLineSlot_4)).getChildAt(0).performClick();
		TestSupport.runServices();
		// The URL is rebuilt the way AudioUrls builds it, to find the cached file's path.
		String url = AudioUrls.getAudioUrl(VocabRepository.getWordDetails(5011L), 101L);
		assertTrue(new File(FileCache.getFilePath(url, a, FileCache.StorageType.CACHE_FILE)).exists());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}

	/** The app key's book 1 (chapters 101, 102; chapter 3 for sale), with the store's products as the library fetched them. */
	private static ContentServer library() throws Exception {
		ContentServer server = TestSupport.signIn("FREEAPP");
		// A null id fetches the whole product list, as RestoreRequest does, and a null observer
		// means nobody waits; runServices then stores it.
		ResourceProcessor.fetchResourceById(Product.class, null, null);
		TestSupport.runServices();
		return server;
	}

	/** Chapter 101 downloaded and "lighthouse" (translation 5011) added as the reader's "add word" does. */
	private static void savedWord() throws Exception {
		// The chapter text and its ContentBundle are both stored before the word is saved;
		// AudioUrls later reads that ContentBundle under chapter 101.
		ResourceProcessor.fetchResourceById(TextContent.class, 101L, null);
		ResourceProcessor.fetchResourceById(ContentBundle.class, 101L, null);
		TestSupport.runServices();
		VocabRepository.insertTsForTranslation(101L, 5011L);
	}

	private static ChapterSelection chapters() throws Exception {
		ChapterSelection a = Robolectric.buildActivity(ChapterSelection.class, book(1L)).setup().get();
		TestSupport.runServices();
		return a;
	}

	private static Intent book(long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("bookID", id);
		return new Intent().putExtra("vocab_bundle", bundle);
	}

	/**
	 * getChildAt counts the list's visible rows, so position matches the adapter position only
	 * while the list is at its top.
	 */
	private static View row(ChapterSelection a, int position, int id) {
		return ((ListView) a.findViewById(R.id.lvChapterSelectionList)).getChildAt(position).findViewById(id);
	}

	private static LessonActivity lesson() throws Exception {
		TestSupport.signIn("FREEAPP");
		savedWord();
		return lesson(101L);
	}

	private static LessonActivity lesson(long chapterId) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putLong("bookChapterId", chapterId);
		LessonActivity a = Robolectric.buildActivity(LessonActivity.class, new Intent().putExtra("vocab_bundle", bundle)).setup().get();
		TestSupport.runServices();
		return a;
	}

	/** Taps and lets the card's animations run. */
	private static void tap(LessonActivity a, int id) {
		a.findViewById(id).performClick();
		// idleFor advances the paused looper's clock by two seconds, running every delayed message
		// due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static void answer(LessonActivity a, String typed) {
		EditText input = a.findViewById(R.id.lesson_fibEditText);
		input.setText(typed);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Opens the mode dialog, clicks the row at position and checks that the dialog closed; the
	 * list is returned for the caller to inspect.
	 */
	private static ListView chooseMode(LessonActivity a, int position) {
		a.findViewById(R.id.lesson_selectModeButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(dialog.isShowing());
		return dialog.getListView();
	}

	/**
	 * Reads the first saved translation of chapter 101 for the mode straight from the database, so
	 * each assert sees what the last answer stored.
	 */
	private static ReviewItem.ReviewStatus status(StudyMode mode) {
		return VocabRepository.getTranslationsForChapter(101L, mode).get(0).getStatus();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
