/*
 * Plays a chapter's audio one section file at a time through a single MediaPlayer and moves a
 * chunk highlight in step with playback, reporting chunk, section, start, pause and completion
 * events to each registered PlaybackListener. setSections() must be called before changeSection().
 * changeSection() records the section and starting chunk, resets the load state and asks
 * ResourceProcessor to fetch that section's audio with a per-section observer. When the observer
 * reports the file, play() loads it from local storage and prepares it asynchronously, and
 * onPrepared() seeks and starts on the handler. ChunkAdvancer and ChunkChecker then keep
 * chunkIndex matched to the player position until onCompletion() either hands over to the next
 * section or ends the chapter.
 */
package org.belrenex.android.activity.reader;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.db.ResourceProcessor;
import org.belrenex.android.model.TextContent.Section;
import org.belrenex.android.model.TextContent.Section.TextChunk;
import org.belrenex.android.billing.ToastObserver;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;

public class SectionPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Stays -1 until changeSection() picks a section; play(), getPlaybackState() and both
     * runnables index sections with it, so a section must be chosen first.
     */
    private int sectionIndex = -1;
    /**
     * Highlighted chunk within the current section, where -1 means none yet; onPrepared() seeks to
     * 0 for -1, otherwise to that chunk's timeEnd, and ChunkAdvancer increments it before reading
     * the chunk.
     */
    private int chunkIndex = -1;
    private Button playButton;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the player; start,
     * chunk timers and observer work all run through it.
     */
    private final Handler handler = new Handler();
    private final ChunkAdvancer chunkAdvancer = new ChunkAdvancer();
    private final ChunkChecker chunkChecker = new ChunkChecker();
    /**
     * One observer per section index, created on first use by getObserver() and reused on later
     * fetches of that section; pause() and release() unregister all of them.
     */
    private final Map<Integer, SectionObserver> observers = new HashMap<Integer, SectionObserver>();
    private BaseActivity activity;
    private MediaPlayer mediaPlayer;
    private List<Section> sections;
    private Long chapterId;
    /**
     * Set by onCompletion() while sections remain, so that the next section's observer starts
     * playback as soon as its audio arrives; the observer clears it after that.
     */
    private boolean autoAdvancing = false;
    /**
     * 0 means idle and in need of loading, 1 means prepareAsync() is pending, and 2 means
     * prepared; changeSection() and onError() put it back to 0.
     */
    private AtomicInteger loadState = new AtomicInteger(0);
    private Drawable playDrawable;
    private Drawable pauseDrawable;
    /**
     * Read by the play button to ignore a play click that comes within 2000 ms of a pause.
     */
    private long lastPauseTime;
    /**
     * Like autoAdvancing and cameFromChapterSelection, this lets the observer call play() by
     * itself once the section's file has been fetched.
     */
    private boolean firstStart = false;
    private boolean cameFromChapterSelection;
    private List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();

    /**
     * initViews() looks the play button up by id, so the activity's content view must already
     * contain it.
     */
    public SectionPlayer(BaseActivity activity, Long chapterId) {
        this.activity = activity;
        initViews(activity);
        this.chapterId = chapterId;
        initPlayer();
    }

    /**
     * onError() calls this again after releasing the failed player, so callbacks always point at
     * the current instance.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Only affects later fetches made by changeSection() and by the observer's look-ahead; the
     * loaded section is not reloaded.
     */
    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    private void initViews(Activity activity) {
        playDrawable = activity.getResources().getDrawable(R.drawable.reader_navigation_play_btn);
        pauseDrawable = activity.getResources().getDrawable(R.drawable.reader_navigation_pause_btn);

        playButton = (Button) activity.findViewById(R.id.reader_navigation_bar_play_btn);
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A click 1500 ms after a pause does nothing, while a click after 2500 ms calls
                // play(); pausing is never delayed.
                if (mediaPlayer.isPlaying()) {
                    Logger.info("Pause button onClick");
                    pause();
                } else {
                    if (System.currentTimeMillis() - lastPauseTime > 2000) {
                        Logger.info("Play button onClick");
                        play();
                    }
                }
            }
        });
    }

    /**
     * If the highlighted chunk is the last one (for example chunkIndex 4 with 5 chunks, where 4 +
     * 1 >= 5), the section is finished through onCompletion(). Otherwise, state 0 loads and
     * prepares the file, state 2 resumes through onPrepared(), and state 1 only switches the image
     * while preparation is pending.
     */
    public synchronized void play() {
        Section section = sections.get(sectionIndex);
        if (chunkIndex + 1 >= section.getTextChunk().size()) {
            onCompletion(mediaPlayer);
        } else {
            if (loadState.get() == 0) { // not prepared, player is in idle state
                String pathToFile = FileCache.getFilePath(section.getFileName(), VocabApplication.getInstance(), FileCache.StorageType.LOCAL_FILE);
                // reset() returns the player to idle from any state, which setDataSource()
                // requires.
                mediaPlayer.reset();
                playButton.setEnabled(false);
                try {
                    File file = new File(pathToFile);
                    // When the file is absent nothing is prepared and loadState stays 0, so the
                    // next play() tries to load it again.
                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file);
                        mediaPlayer.setDataSource(fis.getFD());
                        // MediaPlayer's file descriptor contract lets the caller close the stream
                        // once setDataSource() returns.
                        fis.close();
                        mediaPlayer.prepareAsync();
                        loadState.set(1);
                    }
                } catch (IOException e) {
                    playButton.setEnabled(true);
                    Logger.logThrowable(e);
                }
            } else if (loadState.get() == 2) { // prepared to resume
                onPrepared(mediaPlayer);
            }
            playButton.setBackgroundDrawable(pauseDrawable);
        }
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so the completion listener is not
     * called for it. The new player is idle, so the next play() loads the file again.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mediaPlayer.release();
        initPlayer();
        loadState.set(0);
        playButton.setEnabled(true);
        return true;
    }

    /**
     * The pause time is recorded and listeners are notified only when something was playing. The
     * chunk timers are always cancelled, every section observer is unregistered, and the button
     * shows the play image.
     */
    public synchronized void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            lastPauseTime = System.currentTimeMillis();
            notifyPlaybackPaused();
        }
        handler.removeCallbacks(chunkAdvancer);
        handler.removeCallbacks(chunkChecker);
        for (SectionObserver observer : observers.values()) {
            VocabApplication.getInstance().getContentResolver().unregisterContentObserver(observer);
        }
        playButton.setBackgroundDrawable(playDrawable);
    }

    /**
     * Each notify helper calls the listeners in the order they were added, on the thread that
     * raised the event.
     */
    private void notifyChunkChanged(int chunkIndex) {
        for (PlaybackListener listener : listeners) {
            listener.onChunkChanged(chunkIndex);
        }
    }

    private void notifySectionChanged() {
        for (PlaybackListener listener : listeners) {
            listener.onSectionChanged(sectionIndex);
        }
    }

    private void notifyPlaybackStarted() {
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackStarted();
        }
    }

    private void notifyPlaybackPaused() {
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackPaused();
        }
    }

    private void notifyPlaybackCompleted() {
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackCompleted();
        }
    }

    /**
     * Section times are positions in the chapter: time is the current section's timeStart plus the
     * offset within it, and the last section's timeEnd is the chapter's length. For example, with
     * sections 0-10000, 10000-20000 and 20000-30000, sectionIndex 2 and position 5000, time =
     * 25000 and progress = 25000 * 100 / 30000 = 83. A zero length makes the integer division
     * throw ArithmeticException.
     */
    public PlaybackState getPlaybackState() {
        int time = sections.get(sectionIndex).getTimeStart().intValue() + mediaPlayer.getCurrentPosition();
        int chapterDuration = sections.get(sections.size() - 1).getTimeEnd().intValue();
        int progress = time * 100 / chapterDuration;

        return new PlaybackState(progress, time, chunkIndex);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * MediaPlayer calls this when prepareAsync() finishes, and play() calls it directly to resume
     * from state 2. Seek and start are posted before chunkAdvancer on the same handler, so the
     * first advance runs after start(). For example, if chunk 3 ends at 12000, playback resumes at
     * 12000 and the advancer moves the highlight to chunk 4.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        loadState.set(2);
        // Determine where we should jump inside the prepared section.
        final int currentPosition = (chunkIndex != -1) ? sections.get(sectionIndex).getTextChunk().get(chunkIndex).getTimeEnd().intValue() : 0;
        handler.post(new Runnable() {
            public void run() {
                SectionPlayer.this.mediaPlayer.seekTo(currentPosition);
                SectionPlayer.this.mediaPlayer.start();
                playButton.setEnabled(true);
            }
        });
        handler.post(chunkAdvancer);
        notifyPlaybackStarted();
    }

    /**
     * Reached when a section file ends, and from play() at the last chunk. Listeners receive the
     * index of the section that just finished. At the last section, chunkIndex returns to -1, so a
     * later resume seeks to 0.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (sectionIndex < sections.size() - 1) {
            autoAdvancing = true;
            notifySectionChanged();
        } else {
            autoAdvancing = false;
            chunkIndex = -1;
            notifyPlaybackCompleted();
        }
    }

    /**
     * Nothing happens when the index is unchanged. Otherwise it stores the section, the starting
     * chunk (-1 starts at the beginning) and the start flags, disables play, sets loadState to 0
     * so the next play() reloads, pauses, and fetches the audio only when the section names a
     * file.
     */
    public synchronized void changeSection(int sectionIndex, boolean isFirstStart, boolean cameFromChapterSelection, final int currentChunk) {
        if (this.sections == null) {
            throw new IllegalStateException("Text sections has to be initialized before");
        }
        if (sectionIndex != this.sectionIndex) {
            Logger.debug("Playback section is changed from [" + this.sectionIndex + "] to [" + sectionIndex + "]");
            this.sectionIndex = sectionIndex;
            this.chunkIndex = currentChunk;
            firstStart = isFirstStart;
            this.cameFromChapterSelection = cameFromChapterSelection;
            playButton.setEnabled(false);
            loadState.set(0);
            pause();
            String fileName = sections.get(sectionIndex).getFileName();
            if (fileName != null) {
                ResourceProcessor.fetchReaderAudio(chapterId, fileName, getObserver(sectionIndex));
            }
        }
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    /**
     * The observer's file name is taken from the section when the observer is created, and later
     * calls return that same instance.
     */
    private SectionObserver getObserver(Integer sectionIndex) {
        SectionObserver result = observers.get(sectionIndex);
        if (result == null) {
            result = new SectionObserver(sections.get(sectionIndex).getFileName(), sectionIndex, handler);
            observers.put(sectionIndex, result);
        }
        return result;
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    /**
     * onSectionChanged receives the section that has just finished, not the next one.
     */
    public static interface PlaybackListener {
        void onChunkChanged(int chunkIndex);

        void onSectionChanged(int sectionIndex);

        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackCompleted();
    }

    /**
     * Snapshot returned by getPlaybackState(): progress in whole percent of the chapter, time in
     * player positions (milliseconds) from the chapter start, and the highlighted chunk.
     */
    public static class PlaybackState {
        private int progress;
        private long time;
        private int chunkIndex;

        public PlaybackState(int progress, long time, int chunkIndex) {
            this.progress = progress;
            this.time = time;
            this.chunkIndex = chunkIndex;
        }

        public int getProgress() {
            return progress;
        }

        public long getTime() {
            return time;
        }

        public int getChunkIndex() {
            return chunkIndex;
        }
    }

    /**
     * Moves the highlight one chunk forward and reschedules itself for the end of the new chunk,
     * so one run happens per chunk while playback continues.
     */
    private final class ChunkAdvancer implements Runnable {
        public void run() {
            chunkIndex++;
            Section section = sections.get(sectionIndex);

            // Once past the last chunk it stops rescheduling; chunkIndex has already moved past
            // the end, which makes play() treat the section as finished.
            if (mediaPlayer == null || chunkIndex >= section.getTextChunk().size()) {
                return;
            }

            section.getPositionStart().intValue();

            TextChunk chunk = section.getTextChunk().get(chunkIndex);

            notifyChunkChanged(chunkIndex);

            // Scheduling highlight of new chunk at the end of chunk time slice,
            // so that gap between previous highlighted chunk is less that constant value.
            int currentPosition = mediaPlayer.getCurrentPosition();
            Logger.debug("Current MP position = [" + currentPosition + "], chunk index = [" + chunkIndex + "]");
            // Neither timer is set for the last chunk, so the section's end is left to
            // MediaPlayer's completion callback.
            if ((chunkIndex + 1) < section.getTextChunk().size()) {
                // Firing 10 ms early: for a chunk ending at 4000 with the player at 3200, the next
                // advance is posted in 790 ms.
                long nextChunkGap = chunk.getTimeEnd() - currentPosition - 10;
                Logger.debug("Schedule chunk change callback in [" + nextChunkGap + "]");
                handler.postDelayed(this, nextChunkGap);

                // Schedule check if we are in sync with media player in chunk middle
                long middle = chunk.getTimeStart() + (chunk.getTimeEnd() - chunk.getTimeStart()) / 2;
                // For a chunk spanning 3000 to 4000 with the player at 3200, middle is 3500 and
                // the check runs in 300 ms.
                long checkGap = middle - currentPosition;
                Logger.debug("Schedule chunk check in [" + checkGap + "]");
                handler.postDelayed(chunkChecker, checkGap);
            }
        }
    }

    /**
     * Compares the player position with chunk times. When the highlight is on the wrong chunk, it
     * moves chunkIndex and the highlight to the chunk being played and reschedules the advance to
     * that chunk's end.
     */
    private final class ChunkChecker implements Runnable {
        public void run() {
            Section section = sections.get(sectionIndex);

            if (mediaPlayer == null || chunkIndex >= section.getTextChunk().size()) {
                return;
            }
            int realTime = mediaPlayer.getCurrentPosition();
            int index = 0;

            // Finds the first chunk that strictly contains the position; for chunks 0-1000,
            // 1000-2000 and 2000-3000, a position of 2500 gives index 2. A position exactly on a
            // boundary such as 1000 matches none, and index then equals the chunk count.
            for (TextChunk chunk : section.getTextChunk()) {
                if (chunk.getTimeStart() < realTime && chunk.getTimeEnd() > realTime) {
                    break;
                }
                index++;
            }
            // If no chunk matched, index equals the count and nothing is corrected.
            if (index != chunkIndex && index < section.getTextChunk().size()) {
                Logger.debug("We are lost!!!. currentChunkIndex = [" + chunkIndex + "] Actual index = [" + index + "]");
                handler.removeCallbacks(chunkAdvancer);
                chunkIndex = index;
                notifyChunkChanged(chunkIndex);
                TextChunk actualChunk = section.getTextChunk().get(index);
                // With actual chunk 2 ending at 3000 and the player at 2500, the advancer is
                // reposted in 490 ms, replacing the pending one removed above.
                long nextChunkGap = actualChunk.getTimeEnd() - realTime - 10;
                Logger.debug("Re - Schedule chunk change callback in [" + nextChunkGap + "]");
                handler.postDelayed(chunkAdvancer, nextChunkGap);
            }
        }
    }

    /**
     * Waits for one section's audio fetch. On a change it releases the activity's progress
     * indicator. If that section is still current, it enables play, calls play() when one of the
     * start flags is set, clears those flags, and fetches the next section ahead of time. In every
     * case it then unregisters itself.
     */
    private final class SectionObserver extends ToastObserver {

        private String fileName;
        private Integer sectionIndex;

        public SectionObserver(String fileName, Integer sectionIndex, Handler handler) {
            super(handler);
            this.fileName = fileName;
            this.sectionIndex = sectionIndex;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            activity.releaseProgress();
            // For a section that is no longer current, such as a look-ahead fetch, it only
            // releases progress and unregisters.
            if (sectionIndex == SectionPlayer.this.sectionIndex) {
                handler.post(new Runnable() {
                    public void run() {
                        SectionPlayer.this.playButton.setEnabled(true);
                        if (autoAdvancing || firstStart || cameFromChapterSelection) {
                            play();
                        }
                        autoAdvancing = false;
                        firstStart = false;
                        cameFromChapterSelection = false;
                    }
                });

                // With 3 sections and index 1, section 2 is fetched; at index 2 nothing is
                // fetched.
                if (sectionIndex + 1 <= sections.size() - 1) {
                    String fileName = sections.get(sectionIndex + 1).getFileName();
                    if (fileName != null) {
                        ResourceProcessor.fetchReaderAudio(chapterId, fileName, getObserver(sectionIndex + 1));
                    }
                }
            }
            VocabApplication.getInstance().getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onMessageShown(String message) {
            firstStart = false;
            cameFromChapterSelection = false;
            autoAdvancing = false;
            activity.releaseProgress();
            super.onMessageShown(message);
        }
    }

    /**
     * Unlike onError(), no new player is created, so this is for teardown only; timers and
     * observers are cleared as in pause().
     */
    public void release() {
        mediaPlayer.release();
        handler.removeCallbacks(chunkAdvancer);
        handler.removeCallbacks(chunkChecker);
        for (SectionObserver observer : observers.values()) {
            VocabApplication.getInstance().getContentResolver().unregisterContentObserver(observer);
        }
    }
}
