/*
 * Runs a data sync as a chain of steps on one Handler. A queued runnable starts the vocabulary
 * step, which leads on to progress, user data, the book list, one step per book id and one per
 * chapter id. Each step either sends a request through ResourceProcessor, passing itself as the
 * callback, or moves straight to its successor. Success arrives through onChange and failure
 * through showMessage. Every finished or failed run notifies the listeners and queues the next run
 * ten hours later, and a failure also queues a retry five hours later.
 */
package org.belrenex.android.db;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import org.belrenex.android.billing.ObserverCallback;
import org.belrenex.android.provider.UriContract;
import org.belrenex.android.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncManager {
    private Context context;
    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs this
     * manager, and the runnable and observer callbacks all run there.
     */
    private final Handler handler = new Handler();
    private final VocabObserver vocabObserver;
    private final BookListObserver bookListObserver;
    private final UserDataObserver userDataObserver;
    private final ProgressObserver progressObserver;
    private final SyncRunnable syncRunnable;
    /**
     * A HashSet ignores duplicate listeners, and listeners stay registered across runs until
     * removeListener is called.
     */
    private Set<SyncListener> listeners;
    /**
     * Set true by showMessage and reset by any successful onChange, so it reflects only the most
     * recent step result; retrySync reads it.
     */
    private boolean syncFailed = false;

    /**
     * The observers are built in reverse of their running order because each one takes its
     * successor: vocab, then progress, then user data, then book list.
     */
    public SyncManager(Context context) {
        this.bookListObserver = new BookListObserver();
        this.userDataObserver = new UserDataObserver(bookListObserver);
        this.progressObserver = new ProgressObserver(userDataObserver);
        this.vocabObserver = new VocabObserver(progressObserver);
        this.syncRunnable = new SyncRunnable();
        this.listeners = new HashSet<SyncListener>();
        this.context = context;
    }

    public void sync(SyncListener listener) {
        sync(listener, 0);
    }

    /**
     * Removing the pending runnable before posting keeps at most one run queued. For example,
     * calling sync(l) while the ten-hour run is pending replaces it with an immediate run.
     */
    public void sync(SyncListener listener, long delay) {
        Logger.debug("Data Sync started ");
        if (listener != null) {
            listeners.add(listener);
        }
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, delay);
    }

    private void onSyncCompleted() {
        Logger.debug("Data Sync completed ");
        for (SyncListener l : listeners) {
            l.onSyncDone();
        }
        // schedule the next sync in 10 hours
        sync(null, 1000 * 60 * 60 * 10);
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts an immediate run only after a failed step, and adds no listener.
     */
    public void retrySync() {
        if (syncFailed) {
            sync(null);
        }
    }

    private class SyncRunnable implements Runnable {
        @Override
        public void run() {
            vocabObserver.runQuery();
        }

    }

    // One step of the sync chain: when its request has finished it unregisters itself and starts the next step.
    private abstract class SyncContentObserver extends ContentObserver implements ObserverCallback {
        /**
         * A null successor ends the fixed chain; the book list, book and chapter steps pass null
         * and pick what follows in their own onChange.
         */
        protected SyncContentObserver nextObserver;

        public SyncContentObserver(SyncContentObserver nextObserver) {
            super(handler);
            this.nextObserver = nextObserver;
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Unregistering first stops a later change on the same URI from running this step
            // again.
            context.getContentResolver().unregisterContentObserver(this);
            syncFailed = false;
            if (nextObserver != null)
                nextObserver.runQuery();
        }

        @Override
        public void showMessage(String data) {
            // A failure ends the whole run at this step: the later steps do not run, but listeners
            // still get onSyncDone.
            context.getContentResolver().unregisterContentObserver(this);
            syncFailed = true;
            onSyncCompleted();
            // 1000 * 60 * 60 * 5 = 18,000,000 ms, which is five hours. Posted after the completion,
            // so its ten-hour run does not remove this retry.
            handler.postDelayed(syncRunnable, 1000 * 60 * 60 * 5);
        }

        /**
         * Implementations either send one request with this object as the callback or call the
         * next step directly.
         */
        abstract void runQuery();
    }

    private final class VocabObserver extends SyncContentObserver {
        public VocabObserver(SyncContentObserver nextObserver) {
            super(nextObserver);
        }

        @Override
        public void runQuery() {
            if (VocabRepository.hasChaptersToSync()) {
                ResourceProcessor.postBundle(null, UriContract.ChapterUri.CHAPTER_URI, this);
            } else {
                nextObserver.runQuery();
            }
        }
    }

    private final class BookListObserver extends SyncContentObserver {
        public BookListObserver() {
            super(null);
        }

        @Override
        public void runQuery() {
            // Always sends a request, so the book and chapter passes run only after the book list
            // has been updated.
            ResourceProcessor.updateResource(UriContract.BookUri.CONTENT_URI, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The book ids are read after the list update, and a new BookSyncObserver starts at
            // index 0 on every run.
            new BookSyncObserver(VocabRepository.getBookIds()).runQuery();
        }

        @Override
        public void showMessage(String data) {
            super.showMessage(data);
        }
    }

    private final class BookSyncObserver extends SyncContentObserver {
        private List<Long> bookIds;
        /**
         * index advances only in onChange. With ids [7, 9], runQuery requests 7, onChange sees 0 <
         * 1 and requests 9, then sees 1 < 1 false and starts the chapter pass.
         */
        private int index = 0;

        public BookSyncObserver(List<Long> bookIds) {
            super(null);
            this.bookIds = bookIds;
        }

        @Override
        public void runQuery() {
            // A null list, or an index past the end, sends no request and passes on to the chapter
            // pass.
            if (bookIds != null && index < bookIds.size())
                ResourceProcessor.updateResource(ContentUris.withAppendedId(UriContract.ChapterUri.BOOK_CHAPTER_URI, bookIds.get(index)), this);
            else
                new ChapterSyncObserver(VocabRepository.getChapterIds()).runQuery();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // This is reached only after runQuery sent a request, so bookIds is not null here.
            if (index < bookIds.size() - 1) {
                index++;
                runQuery();
            } else {
                new ChapterSyncObserver(VocabRepository.getChapterIds()).runQuery();
            }
        }

        @Override
        public void showMessage(String data) {
            super.showMessage(data);
        }
    }

    private final class ChapterSyncObserver extends SyncContentObserver {
        private List<Long> chapterIds;
        private int index = 0;

        public ChapterSyncObserver(List<Long> chapterIds) {
            super(null);
            this.chapterIds = chapterIds;
        }

        @Override
        public void runQuery() {
            // With no chapter to update the run is complete.
            if (chapterIds != null && index < chapterIds.size())
                ResourceProcessor.updateResource(ContentUris.withAppendedId(UriContract.TsUri.CONTENT_URI, chapterIds.get(index)), this);
            else
                onSyncCompleted();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // As in the book pass, each success moves to the next chapter id, and the last one
            // completes the run.
            if (index < chapterIds.size() - 1) {
                index++;
                runQuery();
            } else {
                onSyncCompleted();
            }
        }
    }

    private final class UserDataObserver extends SyncContentObserver {
        public UserDataObserver(SyncContentObserver nextObserver) {
            super(nextObserver);
        }

        @Override
        public void runQuery() {
            // Sends user data only when the repository reports some to sync; otherwise the book
            // list step runs at once.
            if (VocabRepository.hasTsToSync()) {
                ResourceProcessor.postBundle(null, UriContract.StatRequestUri.CONTENT_URI, this);
            } else {
                nextObserver.runQuery();
            }
        }
    }

    private final class ProgressObserver extends SyncContentObserver {
        public ProgressObserver(SyncContentObserver nextObserver) {
            super(nextObserver);
        }

        @Override
        public void runQuery() {
            // Sends progress only when the repository reports some to add; otherwise the user data
            // step runs at once.
            if (VocabRepository.hasTsToAdd()) {
                ResourceProcessor.postBundle(null, UriContract.TsUri.CONTENT_URI, this);
            } else {
                nextObserver.runQuery();
            }
        }
    }

    /**
     * onSyncDone is called on the handler's thread once per run, including a run that ended in
     * failure.
     */
    public static interface SyncListener {
        void onSyncDone();
    }
}
