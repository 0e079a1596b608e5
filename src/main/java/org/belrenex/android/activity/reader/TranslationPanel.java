/*
 * Runs the word-translation panel of the reader. When ReaderTextControl reports a focused item, it
 * loads that item's dictionary entries from VocabRepository and shows one flipper page per entry,
 * as a short preview or, while the panel is expanded, as full details. SlideAnimation moves the
 * splitter's top margin to expand or collapse the panel, and each finished slide rebuilds the
 * pages in the other form. The add button stores the current entry through VocabRepository and
 * tells AddWordListener. The play button fetches the entry's pronunciation through
 * ResourceProcessor, after which TranslationObserver plays the cached file with a MediaPlayer.
 * setDictionaryId() must come first; until then onItemFocused() only collapses an expanded panel.
 */
package org.belrenex.android.activity.reader;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.activity.effects.HorizontalFlipper;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.db.VocabRepository;
import org.belrenex.android.model.DictionaryEntry;
import org.belrenex.android.model.TextContent.Section.TextChunk.TextItem;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.util.AudioUrls;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.FontSettings;
import org.belrenex.android.util.Logger;

public class TranslationPanel implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        ReaderTextControl.ItemActionListener {
    private Context context;
    private Button detailsButton;
    private Button addWordButton;
    private Button playButton;
    private HorizontalFlipper flipper;
    private Button arrowLeft;
    private Button arrowRight;

    private View splitter;
    /**
     * Text of the page taken as current by showWordDetails() or the details button; SlideAnimation
     * stops expanding at its height.
     */
    TextView detailsText;
    /**
     * Container of that same page; prepare() reads its height at the start of each slide.
     */
    private ScrollView scrollView;
    private Long dictionaryId;
    /**
     * Becomes true only in setDictionaryId(), and focused items are ignored until then.
     */
    private boolean hasDictionary = false;
    /**
     * Item whose entries are shown. showMessage() sets it to null, which makes the details and add
     * buttons do nothing.
     */
    private TextItem currentItem;
    private List<DictionaryEntry> wordDetails;
    private AddWordListener listener;
    /**
     * Flipped only in onAnimationEnd(), so during a slide it still holds the state the slide
     * started from.
     */
    private boolean expanded = false;
    /**
     * Translation ids added during this panel's lifetime; adding one again only shows the toast.
     */
    private final List<Long> addedTranslationIds = new ArrayList<Long>();
    /**
     * True from onAnimationStart() to onAnimationEnd(); slidePanel() ignores requests during that
     * time.
     */
    private boolean animating = false;
    private int expandDistance;
    private RelativeLayout.LayoutParams layoutParams;
    private SlideAnimation slideAnimation;
    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler();
    /**
     * A single observer serves every pronunciation fetch. It unregisters itself after each change,
     * and release() unregisters it too.
     */
    private final TranslationObserver observer = new TranslationObserver(handler);
    private PanelExpandedListener panelExpandedListener;
    private int screenHeight;
    private TextWatcher textWatcher = new DetailsTextWatcher(this);

    /**
     * The activity must also be a BaseActivity, since TranslationObserver casts the stored context
     * to one.
     */
    public TranslationPanel(Activity activity) {
        initViews(activity);
        this.context = activity;
        initPlayer();
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void release() {
        mediaPlayer.release();
        VocabApplication.getInstance().getContentResolver().unregisterContentObserver(observer);
    }

    public void setDictionaryId(Long dictionaryId) {
        this.dictionaryId = dictionaryId;
        hasDictionary = true;
    }

    public void disableControls() {
        flipper.setEnabled(false);
        detailsButton.setEnabled(false);
        addWordButton.setEnabled(false);
        playButton.setEnabled(false);
        arrowLeft.setEnabled(false);
        arrowRight.setEnabled(false);
    }

    public void enableControls() {
        flipper.setEnabled(true);
        detailsButton.setEnabled(false);
        addWordButton.setEnabled(false);
        playButton.setEnabled(false);
        arrowLeft.setEnabled(true);
        arrowRight.setEnabled(true);
    }

    private void initViews(Activity activity) {
        screenHeight = getScreenHeight(activity);
        // Expansion scaled to the display: an 800-pixel-high screen gives 800 * 187 / 800 = 187,
        // and a 1280-pixel screen gives 299.
        expandDistance = screenHeight * 187 / 800;
        splitter = activity.findViewById(R.id.reader_translation_panel_splitter);
        layoutParams = (RelativeLayout.LayoutParams) splitter.getLayoutParams();
        slideAnimation = new SlideAnimation();
        flipper = (HorizontalFlipper) activity.findViewById(R.id.reader_translation_flipper);
        flipper.setScrollListener(new HorizontalFlipper.ScrollListener() {
            private int lastScrollX;

            @Override
            public void onScroll(int scrollX) {
                // A scroll of more than 10 since the last report collapses an expanded panel; 300
                // to 315 slides, 300 to 305 does not. lastScrollX is updated on every report.
                if ((Math.abs(lastScrollX - scrollX) > 10) && expanded) {
                    slidePanel();
                }
                lastScrollX = scrollX;
            }

            @Override
            public void onPageChanged(int currentPage) {
                updateArrowVisibility();
            }
        });
        arrowLeft = (Button) activity.findViewById(R.id.reader_translation_arrow_left);
        arrowRight = (Button) activity.findViewById(R.id.reader_translation_arrow_right);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                flipper.showPreviousPage();
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                flipper.showNextPage();
            }
        });
        detailsButton = (Button) activity.findViewById(R.id.reader_translation_details_btn);
        detailsButton.setEnabled(false);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.info("Details button onClick");
                // When collapsed, only the watcher is attached and the details text set here, on the
                // views of the page shown now; the page number passed is 1-based.
                if (currentItem != null && detailsText != null) {
                    int curFlipperPage = flipper.getCurrentPage();
                    if (!expanded) {
                        scrollView = (ScrollView) flipper.getChildAt(curFlipperPage);
                        detailsText = (TextView) scrollView.getChildAt(0);
                        detailsText.addTextChangedListener(textWatcher);
                        detailsText.setText(FontSettings.formatDetails(getCurrentWord(), (curFlipperPage + 1)));
                    } else {
                        slidePanel();
                    }
                }
            }
        });
        addWordButton = (Button) activity.findViewById(R.id.reader_translation_add_word_btn);
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("Add word button onClick");
                // The entry on the current page is stored at most once per translation id, and the
                // toast with its base form appears on every click.
                DictionaryEntry worddetail = getCurrentWord();
                if (currentItem != null && worddetail != null) {
                    DictionaryEntry details = getCurrentWord();
                    if (details != null && !addedTranslationIds.contains(details.getTranslationId())) {
                        addedTranslationIds.add(worddetail.getTranslationId());
                        VocabRepository.insertTsForTranslation(dictionaryId, worddetail.getId());
                        // setListener() must have been called before the first word is added here.
                        listener.onAddWord(currentItem.getId().intValue());
                    }
                    Toast.makeText(context, context.getResources()
                            .getString(R.string.reader_word_is_added_message, worddetail.getBaseform()), Toast.LENGTH_LONG).show();
                }
            }
        });
        playButton = (Button) activity.findViewById(R.id.reader_translation_play_btn);
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.info("Play button onClick");
                // No fetch starts when the current entry has no audio URL, for example when there
                // is no current entry.
                String audioFileUrl = AudioUrls.getAudioUrl(getCurrentWord(), dictionaryId);
                if (audioFileUrl != null) {
                    // The button is re-enabled by onPrepared(), onCompletion(), onError(), the
                    // observer's message callback, or a missing file or an IOException in
                    // playAudio().
                    playButton.setEnabled(false);
                    ResourceProcessor.fetchFile(audioFileUrl, observer);
                }
            }
        });
    }

    /**
     * Ignored while a slide runs. Collapsing shifts by the collapsed margin minus the current one;
     * for example, collapsed 100 and current 287 give -187. Expanding shifts by expandDistance.
     */
    final void slidePanel() {
        if (!animating) {
            int shift;
            if (expanded) {
                shift = slideAnimation.getCollapsedMargin() - layoutParams.topMargin;
            } else {
                shift = expandDistance;
            }
            splitter.startAnimation(slideAnimation.prepare(shift));
        }
    }

    /**
     * Moves the splitter's top margin rather than applying a view transform. collapsedMargin is
     * the margin read when the animation is constructed, and it is used as the collapsed position
     * from then on.
     */
    private class SlideAnimation extends Animation implements Animation.AnimationListener {
        private int shift;
        private int height;
        private int startMargin;
        private int collapsedMargin;

        public SlideAnimation() {
            setAnimationListener(this);
            setFillEnabled(true);
            collapsedMargin = layoutParams.topMargin;
        }

        /**
         * The single instance is reused. The start margin and current page height are captured at
         * each start, and the duration is reset because applyTransformation() may have set it to
         * 0. scrollView is only assigned by showWordDetails() and the details button.
         */
        public SlideAnimation prepare(int aShift) {
            shift = aShift;
            setDuration(500);
            startMargin = layoutParams.topMargin;
            height = scrollView.getHeight();
            return this;
        }

        /**
         * Each frame sets the margin to startMargin + shift * interpolatedTime. When expanding,
         * growth stops once page height plus growth reaches the details text height: the growth is
         * cut to fit, applied only if it is positive, and the duration is set to 0 so later frames
         * change nothing. With height 200, text 300 and a frame at 120, 320 >= 300 cuts the growth
         * to 100.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (getDuration() != 0) {
                int newHeight = (int) (shift * interpolatedTime);
                if (!expanded && (height + newHeight) >= detailsText.getHeight()) {
                    newHeight -= (height + newHeight) - detailsText.getHeight();
                    if (newHeight > 0) {
                        layoutParams.topMargin = startMargin + newHeight;
                        splitter.requestLayout();
                    }
                    setDuration(0);
                } else {
                    layoutParams.topMargin = startMargin + newHeight;
                    splitter.requestLayout();
                }
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        /**
         * Flips expanded, snaps the margin to collapsedMargin on collapse, and swaps the details
         * image. The pages are then rebuilt in the new form without setCurrentPage(0), and only
         * after that is the listener told.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            expanded = !expanded;
            if (expanded) {
                detailsButton.setBackgroundResource(R.drawable.reader_translation_details_expanded_btn);
            } else {
                layoutParams.topMargin = collapsedMargin;
                detailsButton.setBackgroundResource(R.drawable.reader_translation_details_collapsed_btn);
            }
            showWordDetails(wordDetails, false);
            if (panelExpandedListener != null) {
                panelExpandedListener.onPanelExpanded();
            }
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public int getCollapsedMargin() {
            return collapsedMargin;
        }
    }

    /**
     * Height of the default display in pixels, used only to size expandDistance.
     */
    private int getScreenHeight(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Replaces all pages with one text page and hides both arrows.
     */
    public void showMessage(String text) {
        currentItem = null;
        flipper.removeAllViews();
        View.inflate(context, R.layout.translate_info_text_element, flipper);
        FrameLayout frameLayout = (FrameLayout) flipper.getChildAt(0);
        TextView textView = (TextView) frameLayout.getChildAt(0);
        textView.setText(text);
        flipper.setCurrentPage(0);
        arrowRight.setVisibility(View.INVISIBLE);
        arrowLeft.setVisibility(View.INVISIBLE);
    }

    /**
     * A null lookup shows an empty message page. A non-null list, even an empty one, becomes
     * current, restarts the pages at the first entry and enables the add and details buttons. In
     * every case an expanded panel is collapsed.
     */
    public void onItemFocused(TextItem item, String value) {
        if (hasDictionary) {
            wordDetails = VocabRepository.getWordDetailsForItem(dictionaryId, item.getId());
            if (wordDetails != null) {
                currentItem = item;
                showWordDetails(wordDetails, true);
                updateArrowVisibility();
                updatePlayButton();
                addWordButton.setEnabled(true);
                detailsButton.setEnabled(true);
            } else {
                showMessage("");
            }
        }
        if (expanded) {
            slidePanel();
        }
    }

    /**
     * Inflates one page per entry, then fills each page with details or a preview numbered from 1,
     * and records the page at the flipper's current position as detailsText and scrollView. A null
     * or empty list leaves the flipper empty and those two fields unchanged.
     */
    private void showWordDetails(List<DictionaryEntry> wordDetails, boolean initFirstPage) {
        flipper.removeAllViews();

        if (wordDetails != null && wordDetails.size() != 0) {
            for (int i = 0; i < wordDetails.size(); i++) {
                View.inflate(context, R.layout.translate_preview_element, flipper);
            }

            for (int i = 0; i < flipper.getChildCount(); i++) {
                ScrollView scrollView = (ScrollView) flipper.getChildAt(i);
                TextView textView = (TextView) scrollView.getChildAt(0);
                if (i == flipper.getCurrentPage()) {
                    detailsText = textView;
                    this.scrollView = scrollView;
                }

                if (expanded) {
                    textView.setText(FontSettings.formatDetails(wordDetails.get(i), i + 1));
                } else {
                    textView.setText(FontSettings.formatPreview(wordDetails.get(i), i + 1));
                }
            }

            if (initFirstPage) {
                flipper.setCurrentPage(0);
            }
        }
    }

    /**
     * With 3 pages, page 0 shows only the right arrow, page 1 shows both and page 2 only the left;
     * with 0 or 1 pages both arrows are hidden.
     */
    private void updateArrowVisibility() {
        if (flipper != null) {
            if (flipper.getChildCount() <= 1) {
                arrowRight.setVisibility(View.INVISIBLE);
                arrowLeft.setVisibility(View.INVISIBLE);
            } else {
                if (flipper.getCurrentPage() != (flipper.getChildCount() - 1)) {
                    arrowRight.setVisibility(View.VISIBLE);
                } else {
                    arrowRight.setVisibility(View.INVISIBLE);
                }
                if (flipper.getCurrentPage() > 0) {
                    arrowLeft.setVisibility(View.VISIBLE);
                } else {
                    arrowLeft.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Play is enabled only when the entry on the current page has an audio URL.
     */
    private void updatePlayButton() {
        String audioFileUrl = AudioUrls.getAudioUrl(getCurrentWord(), dictionaryId);
        playButton.setEnabled(audioFileUrl != null);
    }

    public void setListener(AddWordListener listener) {
        this.listener = listener;
    }

    public void setPanelExpandedListener(PanelExpandedListener panelExpandedListener) {
        this.panelExpandedListener = panelExpandedListener;
    }

    public static interface AddWordListener {
        void onAddWord(Integer itemId);
    }

    public static interface PanelExpandedListener {
        void onPanelExpanded();
    }

    /**
     * On a change it releases progress, plays the fetched file on the handler and unregisters.
     * When a message is shown instead, it releases progress and re-enables play.
     */
    private final class TranslationObserver extends ToastObserver {
        public TranslationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ((BaseActivity) context).releaseProgress();
            handler.post(new Runnable() {
                public void run() {
                    playAudio();
                }
            });
            VocabApplication.getInstance().getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onMessageShown(String message) {
            super.onMessageShown(message);
            ((BaseActivity) context).releaseProgress();
            playButton.setEnabled(true);
        }
    }

    /**
     * Returns null when there are no entries or the page lies past the list, for example page 2
     * with 2 entries.
     */
    private DictionaryEntry getCurrentWord() {
        return (wordDetails != null && flipper.getCurrentPage() < wordDetails.size()) ? wordDetails.get(flipper.getCurrentPage()) : null;
    }

    /**
     * The URL is worked out again from the current page and looked up as a path in cache storage.
     * A missing file only re-enables the button, and nothing is prepared.
     */
    public synchronized void playAudio() {
        String audioFileUrl = AudioUrls.getAudioUrl(getCurrentWord(), dictionaryId);
        if (audioFileUrl != null) {
            String pathToFile = FileCache.getFilePath(audioFileUrl, VocabApplication.getInstance(), FileCache.StorageType.CACHE_FILE);
            mediaPlayer.reset();
            try {
                File file = new File(pathToFile);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    mediaPlayer.setDataSource(fis.getFD());
                    fis.close();
                    mediaPlayer.prepareAsync();
                } else {
                    playButton.setEnabled(true);
                }
            } catch (IOException e) {
                playButton.setEnabled(true);
                Logger.logThrowable(e);
            }
        }
    }

    /**
     * Start and the button update are posted to the handler, so they run on its thread rather than
     * inside the MediaPlayer callback.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        handler.post(new Runnable() {
            public void run() {
                TranslationPanel.this.mediaPlayer.start();
                playButton.setEnabled(true);
            }
        });
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        playButton.setEnabled(true);
    }

    /**
     * The failed player is released and replaced with a new idle one. Returning true marks the
     * error as handled, so onCompletion() is not called for it.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mediaPlayer.release();
        initPlayer();
        playButton.setEnabled(true);
        return true;
    }
}
