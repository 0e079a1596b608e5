/*
 * Tracks a 1-based current page and a total page count for the reader and wires the previous and
 * next buttons to step through them. Each successful step notifies the registered listeners and
 * then rewrites the position text as "current of total". The setters replace either counter
 * directly and refresh the text, but they don't notify listeners. All views are looked up from the
 * given activity once, at construction time.
 */
package org.belrenex.android.activity.reader;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.util.Logger;

public class PageController {

    private FrameLayout pagingPanel;
    private Button prevButton;
    private Button nextButton;
    private FrameLayout pageIndicator;
    private TextView positionText;

    /**
     * Both counters stay at 0 until the setters run, so right after binding the position text
     * reads "0 of 0".
     */
    private int currentPage;
    private int totalPages;

    /**
     * This stays null until the first listener is added; notifyPageChanged treats null as having
     * no listeners.
     */
    private List<PageListener> pageListeners;

    private ReaderTextControl textControl;


    public PageController(Activity activity) {
        bindViews(activity);
    }

    /**
     * findViewById returns null for an id missing from the activity's layout, so each view must
     * exist there with the cast type, or the listener setup throws.
     */
    void bindViews(Activity activity) {
        pagingPanel = (FrameLayout) activity.findViewById(R.id.reader_paging_panel);

        prevButton = (Button) activity.findViewById(R.id.reader_prev_btn);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousPage();
                Logger.info("Page prev button onClick");
            }
        });

        nextButton = (Button) activity.findViewById(R.id.reader_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
                Logger.info("Page next button onClick");
            }
        });

        pageIndicator = (FrameLayout) activity.findViewById(R.id.reader_page_indicator);
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Logger.info("Page indicator onTouch");
                // Returning false leaves the touch unconsumed, so this handler only logs and the
                // event goes on to other handlers.
                return false;
            }
        });

        positionText = (TextView) activity.findViewById(R.id.reader_current_position);
        updatePositionText();
    }

    private void updatePositionText() {
        positionText.setText(currentPage + " of " + totalPages);
    }

    /**
     * Example: at 3 of 5 the page becomes 4, listeners receive 4, and the text reads "4 of 5". At
     * 5 of 5 nothing changes, and with a total of 0 the page never advances.
     */
    public void nextPage() {
        if (currentPage < totalPages){
            currentPage++;
            notifyPageChanged(currentPage);
            updatePositionText();
        }
    }

    public void previousPage() {
        // The lower bound is page 1, so from page 1 (or from the initial 0) this does nothing.
        if (currentPage > 1){
            currentPage--;
            notifyPageChanged(currentPage);
            updatePositionText();
        }
    }

    /**
     * Listeners are called in the order they were added, before the position text is updated.
     */
    private void notifyPageChanged(int newPageNum) {
        if (pageListeners != null) {
            for(PageListener pageActionListener : pageListeners){
                pageActionListener.onPageChanged(newPageNum);
            }
        }
    }


    public interface PageListener {
        void onPageChanged(int newPageNum);
    }


    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * No bounds check against totalPages and no listener notification happen here.
     */
    public void setCurrentPage(int currentPosition) {
        this.currentPage = currentPosition;
        updatePositionText();
    }

    public void setTextControl(ReaderTextControl textControl) {
        this.textControl = textControl;
    }

    public void setTotalPages(int maxPosition) {
        this.totalPages = maxPosition;
        updatePositionText();
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice per change.
     */
    public void addPageListener(PageListener pageActionListener) {
        if (pageListeners == null){
            pageListeners = new LinkedList<PageListener>();
        }
        pageListeners.add(pageActionListener);
    }
}
