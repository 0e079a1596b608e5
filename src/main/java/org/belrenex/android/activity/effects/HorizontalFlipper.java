package org.belrenex.android.activity.effects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children out side by side as pages of its own size and shows one page at a time. The
 * page changes with showNextPage(), showPreviousPage(), setCurrentPage() or a sideways drag, which
 * snaps to the nearest page when released. Pages are numbered from 0.
 */
public class HorizontalFlipper extends ViewGroup {

    private int currentPage;
    private ScrollListener scrollListener;
    private float downX;
    private float lastX;

    public HorizontalFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface ScrollListener {
        void onScroll(int scrollX);

        void onPageChanged(int currentPage);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Scrolls to the page and tells the listener, whether or not the page changed.
     */
    public void setCurrentPage(int page) {
        currentPage = page;
        scrollTo(page * getWidth(), 0);
        if (scrollListener != null) {
            scrollListener.onPageChanged(page);
        }
    }

    public void showNextPage() {
        if (currentPage < getChildCount() - 1) {
            setCurrentPage(currentPage + 1);
        }
    }

    public void showPreviousPage() {
        if (currentPage > 0) {
            setCurrentPage(currentPage - 1);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // The width may have changed since the page was set.
        scrollTo(currentPage * width, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l);
        }
    }

    /**
     * A sideways move beyond the touch slop takes the gesture from the page under it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
        }
        return isEnabled() && event.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getChildCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (lastX - event.getX()), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int page = Math.round((float) getScrollX() / getWidth());
                setCurrentPage(Math.max(0, Math.min(page, getChildCount() - 1)));
                break;
        }
        return true;
    }
}
