/*
 * Runs the chapter reader screen. It loads a chapter's text and dictionary data, plays the chapter
 * section by section with chunk highlighting, and switches between plain reading, knowledge and
 * dictionary display modes. Loads start through ResourceProcessor or an AsyncTask and finish in
 * the inner ToastObserver subclasses or task callbacks, which update shared fields such as
 * chapterId, lesson, nextChapterId and mode, and the controllers built in initViews. Playback
 * events from SectionPlayer drive the mode: starting playback forces read mode, while pausing or
 * finishing saves chapter progress and switches to dictionary mode. Observers unregister
 * themselves in onChange (DictionaryObserver only in dictionary mode), and onStop and onDestroy
 * unregister the shared instances.
 */
package org.belrenex.android.activity.reader;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannedString;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrenex.android.activity.ChapterSelection;
import org.belrenex.android.activity.InAppBillingActivity;
import org.belrenex.android.activity.LessonActivity;
import org.belrenex.android.activity.MyLibraryActivity;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.Book2;
import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.ContentBundle;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.KnowledgeRecord;
import org.belrenex.android.model.Statistic;
import org.belrenex.android.model.SubProduct;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PopupDialogs;

/**
 * Implements the callbacks of its four controllers itself. wireControllers registers this activity
 * as the listener on each, so most public methods below are entered from controller code rather
 * than called here.
 */
public class Reader extends InAppBillingActivity implements ReaderTextControl.ItemActionListener,
        ReaderTextControl.ReaderTextActionListener,
        SectionPlayer.PlaybackListener,
        TranslationPanel.AddWordListener,
        TranslationPanel.PanelExpandedListener,
        PageController.PageListener {


    /**
     * Completes the TextContent fetch started by loadLesson or switchChapter. It builds the page
     * view from the stored lesson and calls releaseProgress to match one of the three
     * showLoadingProgress calls made by that load.
     */
    private final class SectionObserver extends ToastObserver {

        public SectionObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(boolean arg0) {
            super.onChange(arg0);
            // loadSections reads the lesson from the repository, so it can only run once this
            // callback signals that the fetch has stored it.
            loadSections();
            // The same instance is passed to every later text fetch, so it is detached after each
            // completion and registered again by the next fetch.
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
            releaseProgress();
        }

        @Override
        public void onMessageShown(String errorMessage) {
            // On the first launch onCreate also showed a progress indicator before the book fetch,
            // so it is dismissed here and the flag cleared; otherwise only releaseProgress runs.
            if (isFirstStart) {
                dismissProgress();
                isFirstStart = false;
            }
            super.onMessageShown(errorMessage);
            releaseProgress();
        }
    }


    /**
     * Loads the chapter record off the UI thread, looks up the id of the chapter numbered one
     * higher in the same book, then shows the chapter name in the navigation bar.
     */
    private final class ChapterLoadTask extends AsyncTask<Long, Void, Chapter> {

        @Override
        protected Chapter doInBackground(Long... chapterId) {
            Long requestedChapterId = chapterId[0];
            final Chapter chapter = VocabRepository.getResource(Chapter.class, requestedChapterId);
            // Example: chapter number 3 of book 7 asks for the chapter at index 4 of book 7.
            // showPage and onPlaybackCompleted treat a null or -1 result as no next chapter.
            final Long chapterIdByIndex =
                    VocabRepository.getChapterIdByIndex(chapter.getBookId(), chapter.getNumber() + 1);

            // Assigned on the background thread. Code that runs before this task finishes, for
            // example right after switchChapter, still sees the previous chapter's value.
            nextChapterId = chapterIdByIndex;

            return chapter;
        }

        @Override
        protected void onPostExecute(final Chapter aChapter) {
            super.onPostExecute(aChapter);
            {
                final String chapterName = aChapter.getName();
                // onPostExecute runs on the UI thread, so the view can be looked up and changed
                // here.
                chapterNameView = (TextView) findViewById(R.id.reader_navigation_bar_name);
                chapterNameView.setText(chapterName);
            }
            // Matches the first of the three showLoadingProgress calls in loadLesson or
            // switchChapter.
            releaseProgress();
        }
    }

    /**
     * Fetches the knowledge statuses for one section of the current chapter in the background and
     * hands them to the text control as the knowledge-mode filter.
     */
    private final class FilterLoadTask extends AsyncTask<Long, Void, List<KnowledgeRecord>> {

        @Override
        protected List<KnowledgeRecord> doInBackground(Long... sectionId) {
            // Reads the chapterId field when the task runs, not when it was created.
            return VocabRepository.getTextItemStatuses(chapterId, sectionId[0]);
        }

        @Override
        protected void onPostExecute(List<KnowledgeRecord> statuses) {
            super.onPostExecute(statuses);
            textControl.setKnowledgeRecords(statuses);
            // Pairs with the showLoadingProgress in refreshMode. showPage starts this task without
            // showing progress first.
            dismissProgress();
        }

    }

    /**
     * Completes the ContentBundle fetch of loadLesson or switchChapter by pointing the detail
     * panel at the current chapter, then releases progress in the same way SectionObserver does.
     */
    private final class DataObserver extends ToastObserver {

        public DataObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean arg0) {
            super.onChange(arg0);
            refreshDetailPanel();
            getApplicationContext().getContentResolver().unregisterContentObserver(this);

            releaseProgress();
        }

        @Override
        protected void onMessageShown(String errorMessage) {
            super.onMessageShown(errorMessage);
            releaseProgress();
        }
    }

    /**
     * Applies the dictionary-mode filter once the ContentBundle fetch started by refreshMode
     * completes. When a chunk index has been set, it also scrolls back to that chunk.
     */
    private final class DictionaryObserver extends ToastObserver {

        /**
         * Chunk index to scroll to after filtering; -1 means no scroll. onPlaybackPaused sets it
         * from the playback state, and the mode dialog resets it to -1.
         */
        private Integer lastChunk = -1;

        public DictionaryObserver() {
            super(new Handler());
        }

        public void setLastChunkIndex(Integer aLastChunkIndex) {
            lastChunk = aLastChunkIndex;
        }

        @Override
        public void onChange(boolean arg0) {
            super.onChange(arg0);
            dismissProgress();
            // If the mode changed while the fetch ran, no filter is applied and the observer is
            // not unregistered here; onStop detaches it.
            if (ReaderMode.RMDictionary.equals(mode)) {

                List<Integer> filter = VocabRepository.getItemIdsByReader(chapterId);
                // A null or empty id list leaves the current filter untouched.
                if ((filter != null) && (filter.size() > 0)) {

                    // Setting the filter and scrolling touch views, so they are posted with
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textControl.setDictionaryFilter(filter);
                            // lastChunk is an Integer; comparing it with -1 unboxes it.
                            if (lastChunk != -1) {
                                textControl.scrollToChunk(lastChunk);
                            }
                        }
                    });
                }
                getApplicationContext().getContentResolver().unregisterContentObserver(this);
            }
        }

        @Override
        public void onMessageShown(String errorMessage) {
            dismissProgress();
            if (isFirstStart) {
                isFirstStart = false;
            }
            super.onMessageShown(errorMessage);
        }
    }

    private final class CopyrightObserver extends ToastObserver {

        public CopyrightObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean arg0) {

            super.onChange(arg0);
            dismissProgress();
            // Uses the same reader dictionary id that the help button passed to the fetch.
            final Copyright copyright = VocabRepository.getResource(Copyright.class,
                    VocabRepository.getReaderDictionaryId().longValue());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PopupDialogs.createTypedPopup(Reader.this, new SpannedString(copyright.getCopyright()),
                            0,
                            null,
                            null,
                            null)
                            .show();
                }
            });
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

        @Override
        protected void onMessageShown(String errorMessage) {
            dismissProgress();
            super.onMessageShown(errorMessage);
        }
    }

    /**
     * Last step of the first-launch chain. Once the book's chapter list is stored, it makes the
     * first chapter current and continues with the normal loadLesson path.
     */
    private final class ChapterLoadObserver extends ToastObserver {

        public ChapterLoadObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(boolean arg0) {
            super.onChange(arg0);
            Logger.debug("Book loaded to reader");
            Book2 book2 = VocabRepository.getResource(Book2.class, null);
            // The chapter at index 0 of the book's list is opened. The player was built in
            // onCreate with the intent's id, so it is given the new id before loadLesson runs.
            chapterId = book2.getChapters().get(0).getId();
            sectionPlayer.setChapterId(chapterId);
            loadLesson();
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onMessageShown(String errorMessage) {
            dismissProgress();
            super.onMessageShown(errorMessage);
        }
    }

    /**
     * First step of the first-launch chain started in onCreate. Once the book is stored, it
     * requests that book's chapter list, and chapterObserver continues from there.
     */
    private final class BookObserver extends ToastObserver {

        public BookObserver(Handler aHandler) {
            super(aHandler);
        }

        @Override
        public void onChange(boolean arg0) {
            super.onChange(arg0);
            Logger.debug("Book loaded to reader");
            // The book is read with a null id, the same key onCreate used to fetch it.
            Book2 book2 = VocabRepository.getResource(Book2.class, null);
            ResourceProcessor.fetchResource(
                    ContentUris.withAppendedId(
                            UriContract.ChapterUri.BOOK_CHAPTER_URI,
                            book2.getId()),
                    chapterObserver);
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onMessageShown(String errorMessage) {
            dismissProgress();
            super.onMessageShown(errorMessage);
        }
    }

    private Handler handler = new Handler();


    /**
     * Chapter text with its sections. It is null until loadSections runs, and both showPage and
     * knowledge-mode refreshMode index into it.
     */
    private TextContent lesson;

    /**
     * Current chapter. It is set from the intent, replaced by the book's first chapter on first
     * launch, and changed again by switchChapter.
     */
    private Long chapterId = null;
    private TextView chapterNameView;

    /**
     * True only when the intent marks a first launch. showPage passes it to the player once and
     * then clears it; the error handlers of SectionObserver and DictionaryObserver also clear it.
     */
    private boolean isFirstStart;

    /**
     * Passed once to SectionPlayer.changeSection and then cleared, like isFirstStart.
     * switchChapter sets it again for the new chapter.
     */
    private boolean cameFromChapterSelection;

    private ReaderTextControl textControl;

    private PageController sectionPanel;

    private TranslationPanel detailPanel;

    private SectionPlayer sectionPlayer;

    /**
     * Current display mode. It starts as RMRead in onCreate and changes only through setMode.
     */
    private ReaderMode mode;

    /**
     * One instance of each observer is reused for every fetch of its kind. Each gets a Handler
     * created on the thread that constructs the activity.
     */
    private final SectionObserver sectionObserver = new SectionObserver(new Handler());

    private final BookObserver bookObserver = new BookObserver(new Handler());

    private final CopyrightObserver copyrightObserver = new CopyrightObserver(new Handler());

    private final DictionaryObserver dictionaryObserver = new DictionaryObserver();

    private final DataObserver dataObserver = new DataObserver();

    private final ChapterLoadObserver chapterObserver = new ChapterLoadObserver(new Handler());

    private Button exercisesButton;

    private boolean sectionsLoaded;

    /**
     * True between onResume and onPause; showHintDialog shows nothing while it is false.
     */
    private boolean isVisible;

    /**
     * Id of the chapter after the current one, or null or -1 when there is none; ChapterLoadTask
     * sets it.
     */
    private Long nextChapterId;
    /**
     * Counts for the current onStart–onStop span, reported to analytics in onStop.
     */
    private int savedWordCount;
    private int lookedUpCount;

    /**
     * Reads the start arguments from the vocab_bundle extra and builds the views and controllers.
     * It then starts either the normal lesson load or, on first launch, the book, chapters and
     * lesson chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The vocab_bundle extra must be present; getLong returns 0 when bookChapterId is absent.
        chapterId = getIntent().getBundleExtra("vocab_bundle").getLong("bookChapterId");
        isFirstStart = getIntent().getBundleExtra("vocab_bundle").getBoolean("isFirstStart", false);
        // The flag is read once into the field, then set to false in the bundle returned by
        // getBundleExtra.
        if (isFirstStart) {
            getIntent().getBundleExtra("vocab_bundle").putBoolean("isFirstStart", false);
        }
        cameFromChapterSelection = getIntent().getBundleExtra("vocab_bundle").getBoolean("cameFromChapterSelection", false);
        if (cameFromChapterSelection) {
            getIntent().getBundleExtra("vocab_bundle").putBoolean("cameFromChapterSelection", false);
        }
        // The mode must be set before initViews and onResume, because refreshMode switches on it.
        // RMRead makes the first refreshMode only clear the filter, which does not need lesson,
        // still unloaded at that point.
        mode = ReaderMode.RMRead;
        initViews();

        if (!isFirstStart) {
            loadLesson();
        } else {
            // On first launch the intent's chapter id is later replaced by the book's first
            // chapter, so no lesson load starts here.
            showLoadingProgress();
            ResourceProcessor.fetchResourceById(Book2.class, null, bookObserver);
        }

        findViewById(R.id.reader_help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mode) {

                    case RMRead:
                        showHintDialog();
                        break;
                    case RMKnowledge:
                        PopupDialogs.createTypedPopup(
                                Reader.this,
                                null,
                                1,
                                null,
                                null,
                                null)
                                .show();
                        break;
                    case RMDictionary:
                        Long readerDictionaryId = Long.valueOf(VocabRepository.getReaderDictionaryId());
                        showLoadingProgress();
                        ResourceProcessor
                                .fetchResourceById(Copyright.class, readerDictionaryId, copyrightObserver);
                        break;
                }
            }
        });

        FlurryAgent.logEvent("Reader Screen");
        GoogleAnalyticsTracker.getInstance().trackPageView("Reader Screen");

    }

    /**
     * Releases the player and the panel, and detaches chapterObserver, which onStop does not
     * unregister.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        sectionPlayer.release();
        detailPanel.release();
        getApplicationContext().getContentResolver().unregisterContentObserver(chapterObserver);
        setKeepScreenOn(false);
    }

    /**
     * Playback is paused and the screen-on flag cleared whenever the screen leaves the foreground.
     * isVisible then blocks hint popups until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        sectionPlayer.pause();
        setKeepScreenOn(false);
    }

    /**
     * When a purchase activates content of the book being read, getActivatedContentId is asked for
     * index 0 (book id) and index 1 (chapter id). If a chapter id is given, the book's chapter
     * list is refreshed and the reader jumps to that chapter.
     */
    @Override
    public void onPurchaseFinished(String aProductId) {
        super.onPurchaseFinished(aProductId);
        Long bookId = VocabRepository.getChapterBookId(chapterId);
        Long productBookId = VocabRepository.getActivatedContentId(aProductId, 0);
        if (bookId.equals(productBookId)) {
            Long productChapterId =
                    VocabRepository.getActivatedContentId(aProductId, 1);
            // A null or -1 chapter id ends the method without switching chapters.
            if ((productChapterId != null) && (productChapterId != -1)) {
                // The purchased chapter is not stored yet: the book's chapters are fetched first.
                ResourceProcessor.updateResource(ContentUris.withAppendedId(UriContract.ChapterUri.BOOK_CHAPTER_URI, bookId), new ToastObserver(new Handler()) {
                    @Override
                    public void onChange(boolean arg0) {
                        super.onChange(arg0);
                        getApplicationContext().getContentResolver().unregisterContentObserver(this);
                        switchChapter(productChapterId);
                    }
                });
            }
        }
    }

    /**
     * refreshMode reapplies the current mode each time the screen returns; for example, in
     * dictionary mode it fetches the dictionary data again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        sectionsLoaded = false;
        refreshMode();
    }

    /**
     * Starts three independent loads for chapterId: chapter name and next id, section text, and
     * dictionary bundle. Each is preceded by showLoadingProgress and ended by a releaseProgress in
     * its callback, and they may finish in any order.
     */
    private void loadLesson() {
        showLoadingProgress();
        new ChapterLoadTask().execute(chapterId);
        showLoadingProgress();
        ResourceProcessor.fetchResourceById(TextContent.class, chapterId, sectionObserver);
        showLoadingProgress();
        ResourceProcessor.fetchResourceById(ContentBundle.class, chapterId, dataObserver);
    }

    /**
     * Detaches five of the shared observers, leaving chapterObserver to onDestroy, then reports
     * this visit's word counters to both analytics services.
     */
    @Override
    protected void onStop() {
        getApplicationContext().getContentResolver().unregisterContentObserver(bookObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(dictionaryObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(copyrightObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(sectionObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(dataObserver);

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("# of saved words", String.valueOf(savedWordCount));
        flurryParams.put("# of looked up words", String.valueOf(lookedUpCount));

        FlurryAgent.logEvent("Reader Screen", flurryParams);
        GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", " # of saved words", null, savedWordCount);
        GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", "# of looked up words", null, lookedUpCount);

        super.onStop();
    }

    /**
     * The counters restart on every onStart, so each value sent in onStop covers one visible
     * period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        savedWordCount = 0;
        lookedUpCount = 0;
    }

    /**
     * setContentView runs first so the views exist when the controllers are bound and the
     * exercises button is looked up.
     */
    private void initViews() {
        setContentView(R.layout.reader);
        createControllers();
        wireControllers();

        exercisesButton = (Button) findViewById(R.id.reader_navigation_bar_exersices_btn);
        exercisesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exercises open only when the chapter has saved translations; otherwise the
                // no-lessons-saved popup is shown.
                if (VocabRepository.hasTranslations(chapterId)) {
                    openExercises();
                } else {
                    PopupDialogs.createPopup(Reader.this, getResources().getString(R.string.popup_no_lessons_saved_title),
                            getResources().getString(R.string.popup_no_lessons_saved_content)).show();
                }
            }
        });
    }

    /**
     * sectionPlayer is created with the current chapterId, which on first launch is still the
     * intent's value.
     */
    private void createControllers() {
        textControl = new ReaderTextControl(this);
        sectionPanel = new PageController(this);
        detailPanel = new TranslationPanel(this);
        sectionPlayer = new SectionPlayer(this, chapterId);
    }

    /**
     * Every listener points back at this activity. switchChapter has to call addListener again for
     * each new player, because it replaces sectionPlayer.
     */
    private void wireControllers() {
        sectionPanel.bindViews(this);
        sectionPanel.setTextControl(textControl);
        textControl.setDetailPanel(detailPanel);

        textControl.setItemActionListener(this);
        textControl.setReaderTextActionListener(this);

        detailPanel.setListener(this);
        detailPanel.setPanelExpandedListener(this);

        sectionPlayer.addListener(this);
        sectionPanel.addPageListener(this);
    }

    /**
     * Common path for every section change. It can load the section into the text control at a
     * given chunk, then tells the player, prefetches the next chapter near the end, and refreshes
     * the knowledge filter.
     */
    private void showPage(int sectionIndex, int chunkIndex, boolean textAlreadyChanged) {
        Logger.info("lesson.getSection().size(): " + lesson.getSectionList().size());
        TextContent.Section section = lesson.getSectionList().get(sectionIndex);

        // Skipped when the text control has already moved itself, as in onReaderTextPageChanged. A
        // chunkIndex of -1 starts the text at the section beginning; any other index starts it at
        // that chunk's start position.
        if (!textAlreadyChanged) {
            textControl.setContent(lesson);
            textControl.showSection(sectionIndex,
                    chunkIndex != -1 ? section.getTextChunk().get(chunkIndex).getPositionStart() : 0);
        }
        // Both flags reach the player only on the first call after start or a chapter switch,
        // because they are cleared right after.
        sectionPlayer.changeSection(sectionIndex, isFirstStart, cameFromChapterSelection, chunkIndex);
        isFirstStart = false;
        cameFromChapterSelection = false;

        // True only for the last section. With 5 sections the limit is 3, so only index 4
        // prefetches.
        if (sectionIndex > (lesson.getSectionList().size() - 2)) {
            Logger.info("~~~~~~~~requested: " + nextChapterId);
            prefetchNextChapter(nextChapterId);
        }

        // In knowledge mode the statuses are reloaded for the new section, without a progress
        // indicator.
        if (ReaderMode.RMKnowledge.equals(mode)) {
            new FilterLoadTask().execute(section.getId());
        }
    }

    /**
     * PageController numbers pages from 1 and sections from 0, so page 3 shows section 2.
     */
    @Override
    public void onPageChanged(int sectionIndex) {
        showPage(sectionIndex - 1, -1, false);
    }

    /**
     * The text control already shows the new section, so only the player and the page indicator
     * follow; the page is set to the index plus one.
     */
    @Override
    public void onReaderTextPageChanged(int sectionIndex) {
        showPage(sectionIndex, -1, true);
        sectionPanel.setCurrentPage(sectionIndex + 1);
    }

    @Override
    public void onChunkChanged(int chunkIndex) {
        // Keeps the text highlight on the chunk the player reports.
        textControl.highlightChunk(chunkIndex);
    }

    /**
     * Called when the player reaches the end of a section: progress is saved, then the page
     * controller advances.
     */
    @Override
    public void onSectionChanged(int newSectionIndex) {
        // Read before nextPage switches the player to the next section.
        SectionPlayer.PlaybackState state = sectionPlayer.getPlaybackState();
        VocabRepository
                .saveChapterProgress(chapterId, state.getProgress(), state.getTime());

        sectionPanel.nextPage();
    }

    /**
     * Pausing puts the screen in dictionary mode. Items become selectable, progress is saved, and
     * the paused chunk index is kept so DictionaryObserver can scroll back to it after filtering.
     */
    @Override
    public void onPlaybackPaused() {
        textControl.setItemsSelectable(true);

        SectionPlayer.PlaybackState state = sectionPlayer.getPlaybackState();
        VocabRepository.saveChapterProgress(chapterId, state.getProgress(), state.getTime());

        detailPanel.showMessage(getString(R.string.reader_detailed_panel_default_message_dictionary));
        // Must be set before setMode, because setMode starts the fetch whose observer reads
        // lastChunk.
        dictionaryObserver.setLastChunkIndex(state.getChunkIndex());
        setMode(ReaderMode.RMDictionary);
        detailPanel.enableControls();
        setKeepScreenOn(false);


        // The hint popup appears on the first pause only, tracked by an int preference.
        if (isHintNotShown()) {
            showHintDialog();
            markHintShown();
        }

    }

    /**
     * Shows three hint pages, each a picture and text resource pair, but only while the screen is
     * visible.
     */
    private void showHintDialog() {
        if (isVisible) {
            List<Pair<Integer, Integer>> hints = new ArrayList<>();

            hints.add(new Pair<Integer, Integer>(R.drawable.hint_pic_1, R.string.hint_mode_reader1_text));
            hints.add(new Pair<Integer, Integer>(R.drawable.hint_pic_2, R.string.hint_mode_reader2_text));
            hints.add(new Pair<Integer, Integer>(R.drawable.hint_pic_3, R.string.hint_mode_reader3_text));
            PopupDialogs.createHintPopup(this, hints).show();
        }
    }

    private static final String READER_HINT_IS_SHOWN = "READER_HINT_IS_SHOWN";

    /**
     * The preference defaults to 0, so a fresh install counts as not shown; markHintShown stores
     * 1.
     */
    private boolean isHintNotShown() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getInt(READER_HINT_IS_SHOWN, 0) == 0;
    }

    private void markHintShown() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(READER_HINT_IS_SHOWN, 1);
        // commit writes synchronously, so the flag is stored before the next pause checks it.
        editor.commit();
    }

    /**
     * Playback forces read mode and locks interaction. Items cannot be selected and the panel
     * controls are off, and the screen stays on until a pause or completion.
     */
    @Override
    public void onPlaybackStarted() {
        textControl.setItemsSelectable(false);
        textControl.clearFocus();

        if (!ReaderMode.RMRead.equals(mode)) {
            setMode(ReaderMode.RMRead);
        }

        detailPanel.showMessage(getString(R.string.reader_detailed_panel_default_message_karaoke));
        setKeepScreenOn(true);
        detailPanel.disableControls();
    }

    /**
     * Any touch pauses running playback, and the event is still delivered normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (sectionPlayer.isPlaying()) {
            sectionPlayer.pause();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * At the end of the chapter, progress is stored as 100 with time 0, dictionary mode is
     * restored, and a popup offers the next step.
     */
    @Override
    public void onPlaybackCompleted() {
        textControl.setItemsSelectable(true);
        textControl.clearChunkHighlight();

        VocabRepository.saveChapterProgress(chapterId, 100, 0L);

        detailPanel.showMessage(getString(R.string.reader_detailed_panel_default_message_dictionary));
        setMode(ReaderMode.RMDictionary);
        detailPanel.enableControls();
        setKeepScreenOn(false);

        sectionPlayer.pause();

        Statistic stats = VocabRepository.getChapterStats(chapterId);

        // Words not yet known: for example, total 40 and known 25 gives 15. The number is shown
        // highlighted in the message, and when it is 0 the exercises action is left out.
        long difference = stats.getTotal() - stats.getMyknowledge();

        Long bookIdByChapter = VocabRepository.getChapterBookId(chapterId);
        String bundleProductId = VocabRepository.getBookProductId(bookIdByChapter);
        List<SubProduct> subProducts = VocabRepository.getSubProducts(bundleProductId);
        // Four cases. A next chapter exists: type 2 with exercises, next chapter and library.
        // Otherwise, sub-products exist: type 3 with exercises, buy and library. Otherwise,
        // difference is non-zero: type 2 with exercises and library. Otherwise: type 4 with
        // library only.
        if ((nextChapterId != null) && (nextChapterId != -1)) {
            PopupDialogs.createTypedPopup(
                    this,
                    Html.fromHtml(getResources().getString(R.string.msg_exercises_to_be_learned, "<font color=\"#9E6330\">" + difference + "</font>")),
                    2,
                    difference != 0 ? new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", "Time to learn pop up", "Learn exercises", 0);
                            FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Time to learn pop up", "Learn exercises"));
                            openExercises();
                        }
                    } : null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", "Time to learn pop up", "Read next chapter", 0);
                            FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Time to learn pop up", "Read next chapter"));
                            switchChapter(nextChapterId);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openLibrary();
                        }
                    }
            )
                    .show();
        } else if (subProducts != null) {
            PopupDialogs.createTypedPopup(
                    this,
                    Html.fromHtml(getResources().getString(R.string.msg_exercises_to_be_learned, "<font color=\"#9E6330\">" + difference + "</font>")),
                    3,
                    difference != 0 ? new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", "Time to learn pop up", "Learn exercises", 0);
                            FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Time to learn pop up", "Learn exercises"));
                            openExercises();
                        }
                    } : null,
                    new View.OnClickListener() {
                        // The product id comes from the first sub-product and is read when the
                        // listener is built, not when it is clicked.
                        int index = 0;
                        String nextProductId = subProducts.get(index).getProductid();

                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", "Time to learn pop up", "Buy next chapter", 0);
                            FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Time to learn pop up", "Buy next chapter"));
                            startPurchase(nextProductId);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GoogleAnalyticsTracker.getInstance().trackEvent("Reader Screen", "Time to learn pop up", "Get More", 0);
                            FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Time to learn pop up", "Get More"));
                            openLibrary();
                        }
                    }
            )
                    .show();
        } else {
            if (difference != 0) {
                PopupDialogs.createTypedPopup(
                        Reader.this,
                        Html.fromHtml(getResources().getString(R.string.msg_exercises_to_be_learned, "<font color=\"#9E6330\">" + difference + "</font>")),
                        2,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openExercises();
                            }
                        },
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openLibrary();
                            }
                        }
                )
                        .show();
            } else {
                PopupDialogs.createTypedPopup(
                        Reader.this,
                        Html.fromHtml(getResources().getString(R.string.msg_exercises_to_be_learned, "<font color=\"#9E6330\">" + difference + "</font>")),
                        4,
                        null,
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openLibrary();
                            }
                        }
                )
                        .show();
            }
        }
    }

    private void openLibrary() {
        Intent intent = new Intent(getApplication(), MyLibraryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isComeFromReader", true);
        intent.putExtra("vocab_bundle", bundle);
        startActivity(intent);
    }

    /**
     * Fetches the text and dictionary bundle of the next chapter with no observer, so nothing here
     * reacts when they arrive. It is skipped for null, -1 or the current chapter.
     */
    private void prefetchNextChapter(Long nextId) {
        if ((nextId != null) && (nextId != -1)) {
            if (!nextId.equals(chapterId)) {
                ResourceProcessor.fetchResourceById(TextContent.class, nextChapterId, null);
                ResourceProcessor.fetchResourceById(ContentBundle.class, nextChapterId, null);
            }
        }
    }

    /**
     * Replaces the player with one for the new chapter and repeats loadLesson's three loads.
     * cameFromChapterSelection is set so the first showPage passes it to the new player.
     */
    private void switchChapter(Long aChapterId) {
        chapterId = aChapterId;
        cameFromChapterSelection = true;
        // The old player is released before it is replaced. The new one needs addListener again,
        // since wireControllers only wired the first player.
        sectionPlayer.release();
        sectionPlayer = new SectionPlayer(this, aChapterId);
        sectionPlayer.addListener(this);
        showLoadingProgress();
        new ChapterLoadTask().execute(chapterId);
        showLoadingProgress();
        ResourceProcessor.fetchResourceById(TextContent.class, chapterId, sectionObserver);
        showLoadingProgress();
        ResourceProcessor.fetchResourceById(ContentBundle.class, chapterId, dataObserver);
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        // Ids 3, 4 and 5 are matched in onOptionsItemSelected. The mode item starts with the
        // chapters icon, and onPrepareOptionsMenu replaces it.
        item = menu.add(0, 4, 0, R.string.menu_item_chapters);
        item.setIcon(R.drawable.menu_chapters);
        item = menu.add(0, 3, 0, R.string.menu_item_mode);
        item.setIcon(R.drawable.menu_chapters);
        item = menu.add(0, 5, 0, R.string.menu_item_exercises);
        item.setIcon(R.drawable.menu_lesson);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opening the menu pauses playback. The mode item's title and icon show the current mode,
        // whose name fills the argument of menu_item_mode.
        sectionPlayer.pause();
        MenuItem item = menu.findItem(3);
        int modeNameId, iconId;
        switch (mode) {
            case RMRead:
                iconId = R.drawable.menu_mode_read;
                modeNameId = R.string.reader_menu_mode_reader;
                break;
            case RMKnowledge:
                iconId = R.drawable.menu_mode_knowlege;
                modeNameId = R.string.reader_menu_mode_knowledge;
                break;
            case RMDictionary:
                iconId = R.drawable.menu_mode_dictionary;
                modeNameId = R.string.reader_menu_mode_dictionary;
                break;
            default:
                modeNameId = 0;
                iconId = 0;
        }
        item.setTitle(getString(R.string.menu_item_mode, getString(modeNameId)));
        item.setIcon(iconId);
        return super.onPrepareOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 3: {
                showModeDialog();
                break;
            }
            case 4: {
                // Chapter selection opens for the current chapter's book, with isShowLSU set to
                // false.
                long bookId = VocabRepository.getChapterBookId(chapterId);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isShowLSU", false);
                bundle.putLong("bookID", bookId);

                Intent chaptersIntent = new Intent(getApplication(), ChapterSelection.class);
                chaptersIntent.putExtra("vocab_bundle", bundle);
                startActivity(chaptersIntent);
                break;
            }
            case 5: {
                if (VocabRepository.hasTranslations(chapterId)) {
                    openExercises();
                } else {
                    PopupDialogs.createPopup(this, getResources().getString(R.string.popup_no_lessons_saved_title),
                            getResources().getString(R.string.popup_no_lessons_saved_content)).show();
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Positions 0, 1 and 2 map to read, knowledge and dictionary, both for the preselected entry
     * and for the choice handled below.
     */
    private void showModeDialog() {
        final CharSequence[] items = {
                getString(R.string.reader_menu_mode_reader),
                getString(R.string.reader_menu_mode_knowledge),
                getString(R.string.reader_menu_mode_dictionary)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reader_mode_title);
        int index;
        switch (mode) {
            case RMRead:
                index = 0;
                // The analytics event names the mode active when the dialog opens, not the one the
                // user picks.
                GoogleAnalyticsTracker.getInstance().trackEvent("Dictionary Mode", "Clean", null, 0);
                FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Dictionary Mode", "Clean"));
                break;
            case RMKnowledge:
                index = 1;
                GoogleAnalyticsTracker.getInstance().trackEvent("Dictionary Mode", "Knowledge", null, 0);
                FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Dictionary Mode", "Knowledge"));
                break;
            case RMDictionary:
                index = 2;
                GoogleAnalyticsTracker.getInstance().trackEvent("Dictionary Mode", "Dictionary", null, 0);
                FlurryAgent.logEvent("Reader Screen", Collections.singletonMap("Dictionary Mode", "Dictionary"));
                break;
            default:
                index = 0;
        }
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        setMode(ReaderMode.RMRead);
                        break;
                    case 1:
                        setMode(ReaderMode.RMKnowledge);
                        break;
                    case 2:
                        // Choosing dictionary by hand resets the scroll target, so the filter is
                        // applied without jumping to a chunk.
                        dictionaryObserver.setLastChunkIndex(-1);
                        setMode(ReaderMode.RMDictionary);
                        break;
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * refreshMode runs even when the mode does not change, so picking the current mode reloads its
     * data.
     */
    private void setMode(ReaderMode aReaderMode) {
        mode = aReaderMode;
        refreshMode();
    }

    /**
     * A saved word is marked in the text only in knowledge mode, but the exercises button is
     * enabled in every mode.
     */
    @Override
    public void onAddWord(Integer itemId) {
        if (ReaderMode.RMKnowledge.equals(mode)) {
            textControl.markItemSaved(itemId);
        }
        exercisesButton.setEnabled(true);

        savedWordCount++;
    }

    @Override
    public void onItemFocused(org.belrenex.android.model.TextContent.Section.TextChunk.TextItem aTextItem, String aString) {
        // Every focused item counts as a looked-up word for the analytics sent in onStop.
        lookedUpCount++;
    }

    @Override
    public void onPanelExpanded() {
        textControl.handlePanelExpanded();
    }

    /**
     * Read mode clears the filter. Knowledge mode loads statuses for the section on the current
     * page (page 1 is section 0). Dictionary mode fetches the chapter's ContentBundle and leaves
     * applying the filter to DictionaryObserver.
     */
    private void refreshMode() {
        switch (mode) {
            case RMRead:
                textControl.clearFilter();
                break;
            case RMKnowledge:
                showLoadingProgress();
                TextContent.Section section =
                        lesson.getSectionList().get(sectionPanel.getCurrentPage() - 1);
                new FilterLoadTask().execute(section.getId());
                break;
            case RMDictionary:
                showLoadingProgress();
                ResourceProcessor
                        .fetchResourceById(ContentBundle.class, chapterId, dictionaryObserver);
                break;
        }
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Finds where the saved playback position falls, then hands the sections to the player and
     * shows that section and chunk.
     */
    private void loadSections() {
        lesson = VocabRepository.getResource(TextContent.class, chapterId);

        Long timeMark = lesson.getCurrentTimePosition();
        Logger.debug("Current time position = [" + timeMark + "]");

        // Section containing the saved time position (section count when none does) and the chunk before it
        int i = 0;
        // Example: section 0 ends at 10000 and section 1 spans 10000–20000 with chunks 0–3000 and
        // 3000–6000 relative to it. For time 14000, i ends at 1. Chunk 0 fails because 13000 is
        // not above 14000, so timeFragment becomes 0; chunk 1 matches and stops the loop. A match
        // in the first chunk leaves -1, the section start.
        int timeFragment = -1;
        for (TextContent.Section section : lesson.getSectionList()) {

            if ((section.getTimeStart() <= timeMark) && (section.getTimeEnd() > timeMark)) {
                for (TextContent.Section.TextChunk textChunk : section.getTextChunk()) {
                    if (((section.getTimeStart() + textChunk.getTimeStart()) <= timeMark) &&
                            ((section.getTimeStart() + textChunk.getTimeEnd()) > timeMark)
                            ) {
                        break;
                    }
                    timeFragment++;
                }
                break;
            }
            i++;
        }

        final int finalTimeSection = i;
        final int finalTimeFragment = timeFragment;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The sections go to the player before showPage tells it which section to play.
                sectionPlayer.setSections(lesson.getSectionList());

                showPage(finalTimeSection, finalTimeFragment, false);
                detailPanel
                        .showMessage(getString(R.string.reader_detailed_panel_default_message_dictionary));

                // The total is set before the current page, which is the 1-based section number.
                sectionPanel.setTotalPages(lesson.getSectionList().size());
                sectionPanel.setCurrentPage(finalTimeSection + 1);
            }
        });
        sectionsLoaded = true;
    }

    /**
     * Opens exercises for the current chapter through the same vocab_bundle and bookChapterId
     * extra this screen reads.
     */
    private void openExercises() {
        Intent intent = new Intent(getApplication(), LessonActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("bookChapterId", chapterId);
        intent.putExtra("vocab_bundle", bundle);
        startActivity(intent);
    }


    private void refreshDetailPanel() {
        // The chapter id is what the panel receives as its dictionary id.
        detailPanel.setDictionaryId(chapterId);
    }


    /**
     * The three display modes. onCreate starts in RMRead, and the mode dialog lists them as read,
     * knowledge, dictionary.
     */
    private enum ReaderMode {
        RMDictionary,
        RMKnowledge,
        RMRead
    }

}
