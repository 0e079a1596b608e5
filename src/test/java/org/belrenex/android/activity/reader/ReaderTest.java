/*
 * Robolectric tests that drive the Reader activity on chapter 101 against the signed-in
 * content-server stub. Each test signs in, stores a reading time, opens the reader with the bundle
 * the chapter selection sends, and then acts: it steps the main looper to move the audio on,
 * touches the screen, taps word spans and presses buttons. It then checks the page text, the
 * highlight and colour spans, the dialogs, and what a sync hands to the server. The server field
 * is set by open and read by saved, so saved works only after open. The helpers that act run the
 * recorded services afterwards, so background work has finished before any assertion.
 */
package org.belrenex.android.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.belrenex.android.TestSupport;
import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.MyLibraryActivity;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Product;
import org.belrenex.stub.server.ContentServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Runs before each test, so the reader's players already find this provider when the activity
	 * creates them; the provider answers for any data source, so no file has to be registered one
	 * by one.
	 */
	@Before
	public void audio() {
		// every section file and word audio lasts 4 s, as the chapter's sections do
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	/**
	 * Set by open; reader() does not touch it, so a test that reopens with reader() keeps the
	 * server of its earlier open.
	 */
	private ContentServer server;

	/** Opens chapter 101 as ChapterSelection does, after a reading stopped at this time (ms). */
	private Reader open(String code, long time) throws Exception {
		// Signs in first, then stores the reading time that the reader starts from when it opens.
		server = TestSupport.signIn(code);
		// The middle argument is the progress (0 here) and the last is the time in ms; for
		// example, 5000 falls in the second 4 s section (4000 to 8000), so the reader opens on "2
		// of 2".
		VocabRepository.saveChapterProgress(101L, 0, time);
		return reader();
	}

	/** Opens chapter 101 as ChapterSelection does. */
	private static Reader reader() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putLong("bookChapterId", 101L);
		bundle.putBoolean("cameFromChapterSelection", true);
		// setup() takes the activity through create, start and resume; the chapter id travels
		// inside the "vocab_bundle" extra, not as a top-level extra.
		Reader reader = Robolectric.buildActivity(Reader.class,
				new Intent(RuntimeEnvironment.getApplication(), Reader.class).putExtra("vocab_bundle", bundle)).setup().get();
		// Runs the loads that the activity started while opening, so the page and the position are
		// filled before the caller reads them.
		TestSupport.runServices();
		return reader;
	}

	/** The reading progress of chapter 101 that a sync hands to the server. */
	private Map<String, Long> saved() throws Exception {
		// A sync without a listener; the upload only happens when runServices runs the recorded
		// service intents. The returned map carries the "time" and "progress" keys that the tests
		// read.
		VocabApplication.getInstance().getSyncManager().sync(null);
		TestSupport.runServices();
		return server.account(TestSupport.EMAIL).progress.get(101L);
	}

	private static void play(long ms) throws Exception {
		// Moves the main looper's clock forward by ms and runs what falls due, which also carries
		// the shadow players forward; the services run after that, so work started by a section
		// change finishes too.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		TestSupport.runServices();
	}

	private static void touch(Reader reader) throws Exception {
		// A single ACTION_DOWN at (10, 10); the tests use it to pause a playing reading.
		reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		TestSupport.runServices();
	}

	private static String text(Reader reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/** A text of the dialog shown last. */
	private static String shown(int id) {
		// Reads a view of the dialog shown last, so a dialog must have been shown before this is
		// called.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static Spanned page(Reader reader) {
		// The cast holds only while the reader sets styled text on the view; the span helpers
		// below all read this text.
		return (Spanned) ((TextView) reader.findViewById(R.id.reader_text)).getText();
	}

	private static String highlighted(Reader reader) {
		Spanned text = page(reader);
		// Takes the first background span, so it expects exactly one highlighted sentence; with
		// none the array index fails.
		BackgroundColorSpan span = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	/** The colour the reader gives the word, or null. */
	private static Integer colour(Reader reader, String word) {
		Spanned text = page(reader);
		// Uses the word's first occurrence and checks only the span on its first character; for
		// example, "lighthouse" is looked up inside the first sentence.
		int at = text.toString().indexOf(word);
		ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
		return spans.length == 0 ? null : spans[0].getForegroundColor();
	}

	private static void tap(Reader reader, String word) {
		Spanned text = page(reader);
		int at = text.toString().indexOf(word);
		// Calls the first clickable span's onClick directly, with the text view as the widget,
		// instead of sending a touch at the word's position.
		text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(reader.findViewById(R.id.reader_text));
	}

	private static void click(Reader reader, int id) throws Exception {
		reader.findViewById(id).performClick();
		TestSupport.runServices();
	}

	/**
	 * Checks the button's label before the click, so a dialog that offers another action, such as
	 * buying instead of reading on, fails the test.
	 */
	private static void click(Dialog dialog, int id, String label) throws Exception {
		TextView button = (TextView) dialog.findViewById(id);
		assertEquals(label, button.getText().toString());
		button.performClick();
		TestSupport.runServices();
	}

	/** The text of a page of the translation panel's flipper. */
	private static String entry(Reader reader, int page) {
		ViewGroup flipper = (ViewGroup) reader.findViewById(R.id.reader_translation_flipper);
		// Each flipper page is a ViewGroup whose first child is the TextView that holds the entry
		// text.
		return ((TextView) ((ViewGroup) flipper.getChildAt(page)).getChildAt(0)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not at its superclasses;
		// setAccessible lets the test read private fields such as sectionPlayer and mediaPlayer.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void opensAtSavedPositionAndPages() throws Exception {
		// 5000 ms lies past the first 4000 ms section, so the reader opens on the second page.
		Reader reader = open("FREEAPP", 5000);
		assertEquals("Chapter 1: The Lamp", text(reader, R.id.reader_navigation_bar_name));
		assertEquals("2 of 2", text(reader, R.id.reader_current_position));
		assertTrue(page(reader).toString().startsWith("Ships saw"));
		click(reader, R.id.reader_prev_btn);
		assertEquals("1 of 2", text(reader, R.id.reader_current_position));
		assertTrue(page(reader).toString().startsWith("Old Tom"));
		click(reader, R.id.reader_next_btn);
		assertEquals("2 of 2", text(reader, R.id.reader_current_position));
		assertTrue(page(reader).toString().startsWith("Ships saw"));
	}

	@Test
	public void playsHighlightsMovesOnPausesAndSavesProgress() throws Exception {
		// Time 0 starts the first section with its first sentence highlighted; after 2500 ms the
		// second sentence is highlighted, and at 5000 ms, past the 4000 ms section end, the reader
		// is on page 2.
		Reader reader = open("FREEAPP", 0);
		assertEquals("Old Tom lived in a lighthouse by the sea. ", highlighted(reader));
		play(2500);
		assertEquals("Every night he lit the big lamp. ", highlighted(reader));
		play(2500);
		assertEquals("2 of 2", text(reader, R.id.reader_current_position));
		assertEquals("Ships saw the light and stayed away from the rocks. ", highlighted(reader));
		// the finished first section saves the start of the second
		assertEquals(Long.valueOf(4000), saved().get("time"));
		// The touch pauses the reading, so 2500 ms more of looper time leaves the highlight where
		// it was.
		touch(reader);
		play(2500);
		assertEquals("Ships saw the light and stayed away from the rocks. ", highlighted(reader));
		// paused at about 5000 of the chapter's 8000 ms
		Map<String, Long> paused = saved();
		assertTrue(paused.get("time") > 4900 && paused.get("time") <= 5000);
		// Progress is the time as a share of 8000 ms in whole percent; for example, 5000 * 100 /
		// 8000 = 62 after integer division.
		assertEquals(Long.valueOf(paused.get("time") * 100 / 8000), paused.get("progress"));
	}

	@Test
	public void highlightCatchesUpWithTheAudioAndPlayWorksAfterAPlayerError() throws Exception {
		// The clock jumps 2500 ms without running the looper; play(0) then runs the messages now
		// due, and the highlight must skip straight to the sentence for that point of the audio.
		Reader reader = open("FREEAPP", 0);
		// the main thread is held up while the audio runs on into the second chunk
		ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
		play(0);
		assertEquals("Every night he lit the big lamp. ", highlighted(reader));
		// 2500 + 2000 = 4500 ms, which is past the first section's 4000 ms, so the second
		// section's sentence is highlighted.
		play(2000);
		assertEquals("Ships saw the light and stayed away from the rocks. ", highlighted(reader));
		// Raises an error on the section player's MediaPlayer; the play button must then start
		// playback again.
		shadowOf((MediaPlayer) field(field(reader, "sectionPlayer"), "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		click(reader, R.id.reader_navigation_bar_play_btn);
		assertTrue(((MediaPlayer) field(field(reader, "sectionPlayer"), "mediaPlayer")).isPlaying());
	}

	@Test
	public void modesColourWordsAndHelpExplainsThem() throws Exception {
		Reader reader = open("FREEAPP", 0);
		touch(reader);
		// a pause turns to dictionary mode: every word with entries is marked
		assertEquals(Integer.valueOf(0xFF2A62B8), colour(reader, "lighthouse"));
		assertEquals(Integer.valueOf(0xFF2A62B8), colour(reader, "lamp"));
		// Closes the dialog shown last, so that shown() reads the help dialog the next click
		// opens.
		ShadowDialog.getLatestDialog().dismiss();
		click(reader, R.id.reader_help_btn);
		assertTrue(shown(R.id.tvHintContentCopyright).contains("Belrenex Readers"));

		// Menu item 3 opens a list of modes; item 0 leaves "lighthouse" without a colour, and the
		// help then shows the reader-mode hint.
		shadowOf(reader).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(colour(reader, "lighthouse"));
		click(reader, R.id.reader_help_btn);
		assertEquals(reader.getString(R.string.hint_mode_reader1_text),
				shown(R.id.tvHintContent));

		tap(reader, "lighthouse");
		click(reader, R.id.reader_translation_add_word_btn);
		shadowOf(reader).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Choosing the list item does not run the services itself, so they are run here before the
		// colours are read.
		TestSupport.runServices();
		// After "lighthouse" is added, the mode chosen with item 1 colours only added words:
		// "lighthouse" gets a colour and "lamp" gets none.
		assertEquals(Integer.valueOf(0xFFC8372D), colour(reader, "lighthouse"));
		assertNull(colour(reader, "lamp"));
		click(reader, R.id.reader_help_btn);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tlLegend).getVisibility());
	}

	@Test
	public void looksUpAWordAndAddsIt() throws Exception {
		Reader reader = open("FREEAPP", 0);
		touch(reader);
		// "sea" has two entries, one per flipper page; after the right arrow moves to the second,
		// the last page, that arrow is hidden.
		tap(reader, "sea");
		assertEquals("1. sea noun\nMeer", entry(reader, 0));
		assertEquals("2. sea noun\nSee", entry(reader, 1));
		click(reader, R.id.reader_translation_arrow_right);
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.reader_translation_arrow_right).getVisibility());
		click(reader, R.id.reader_translation_play_btn);
		assertTrue(((MediaPlayer) field(field(reader, "detailPanel"), "mediaPlayer")).isPlaying());
		click(reader, R.id.reader_translation_details_btn);
		// Gives the details request one second of looper time to finish before the entry text is
		// read.
		play(1000);
		assertTrue(entry(reader, 0).contains("the salt water"));
		click(reader, R.id.reader_translation_add_word_btn);
		assertEquals(reader.getString(R.string.reader_word_is_added_message, "sea"), ShadowToast.getTextOfLatestToast());
		VocabApplication.getInstance().getSyncManager().sync(null);
		TestSupport.runServices();
		// After the sync the account holds three lesson sets for chapter 101, and the third has
		// the translation that was added from the panel.
		assertEquals(3, server.account(TestSupport.EMAIL).lessonSets.get(101L).size());
		assertEquals(5023L, server.account(TestSupport.EMAIL).lessonSets.get(101L).get(2).get("translationId"));
		// adding it again in a later reading keeps the synced lesson sets and the totals as they are
		reader = reader();
		touch(reader);
		tap(reader, "sea");
		click(reader, R.id.reader_translation_arrow_right);
		click(reader, R.id.reader_translation_add_word_btn);
		assertFalse(VocabRepository.hasTsToAdd());
		assertEquals(3, (int) VocabRepository.getChapterStats(101L).getTotal());
		// the panel stands on the second entry of "sea": the next word opens its details on its own first entry
		tap(reader, "lighthouse");
		click(reader, R.id.reader_translation_details_btn);
		play(1000);
		assertTrue(entry(reader, 0).contains("guides ships"));
	}

	@Test
	public void chapterEndOffersTheNextChapterAndExercises() throws Exception {
		// 7000 ms is 1000 ms before the end of the 8000 ms chapter; no words are saved yet, so the
		// exercises button shows the no-lessons popup.
		Reader reader = open("FREEAPP", 7000);
		click(reader, R.id.reader_navigation_bar_exersices_btn);
		assertEquals(reader.getString(R.string.popup_no_lessons_saved_title), shown(R.id.tvPopupTitle));
		// 2500 ms runs past the chapter's end, which shows the end dialog; it is kept so that its
		// next-chapter button can be pressed after the exercises check.
		play(2500);
		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.get_more_btn_text), ((TextView) end.findViewById(R.id.btnOpenLesson)).getText().toString());
		tap(reader, "quiet");
		click(reader, R.id.reader_translation_add_word_btn);
		// With a word now added, the exercises button starts LessonActivity for chapter 101
		// instead of showing the popup.
		click(reader, R.id.reader_navigation_bar_exersices_btn);
		Intent lesson = shadowOf(reader).getNextStartedActivity();
		assertEquals("org.belrenex.android.activity.LessonActivity", lesson.getComponent().getClassName());
		assertEquals(101L, lesson.getBundleExtra("vocab_bundle").getLong("bookChapterId"));
		click(end, R.id.btnReadNextChapter, "Read next chapter");
		assertEquals("Chapter 2: The Visitor", text(reader, R.id.reader_navigation_bar_name));
		assertTrue(page(reader).toString().startsWith("One morning"));
	}

	@Test
	public void lastFreeChapterOffersToBuyTheNextAndLastChapterTheLibrary() throws Exception {
		Reader reader = open("FREEAPP", 7000);
		// Loads the Product resources with no id and no observer before chapter 2 is reached.
		ResourceProcessor.fetchResourceById(Product.class, null, null);
		play(2500);
		click(ShadowDialog.getLatestDialog(), R.id.btnReadNextChapter, "Read next chapter");
		// 8500 ms runs past the end of chapter 2's audio, so its end dialog is the latest one.
		play(8500);
		// The purchase is marked paid both in the billing stub and on the server stub; the test
		// marks both before pressing buy.
		MarketBillingService.markPaid("org.belrenex.book.lighthouse.ch3");
		server.markPaid("org.belrenex.book.lighthouse.ch3");
		click(ShadowDialog.getLatestDialog(), R.id.btnReadNextChapter, reader.getString(R.string.popup_buy_btn));
		// The purchase and the chapter load go through several service rounds, so the services run
		// until the bar's name contains "3".
		TestSupport.runServicesUntil(() -> text(reader, R.id.reader_navigation_bar_name).contains("3"));
		assertEquals("Chapter 3: The Storm", text(reader, R.id.reader_navigation_bar_name));
		play(8500);
		click(ShadowDialog.getLatestDialog(), R.id.btnReadNextChapter, reader.getString(R.string.get_more_btn_text));
		// the library already open receives the reader's intent, and switches to the store list
		Intent more = shadowOf(reader).getNextStartedActivity();
		// The library activity is single-task, so the intent goes to the library already open
		// through newIntent, not to a new instance.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, reader.getPackageManager().getActivityInfo(more.getComponent(), 0).launchMode);
		ActivityController<MyLibraryActivity> library = Robolectric.buildActivity(MyLibraryActivity.class).setup();
		TestSupport.runServices();
		library.newIntent(more);
		assertEquals(View.VISIBLE, library.get().findViewById(R.id.productList).getVisibility());
	}
}
