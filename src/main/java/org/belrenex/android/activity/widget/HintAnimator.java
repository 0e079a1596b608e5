package org.belrenex.android.activity.widget;

import android.os.Handler;
import android.view.View;

/**
 * Blinks one hint view: every 500 ms, through the handler, the view is dimmed or shown fully,
 * until stop(). Starting on another view stops the blinking of the previous one.
 */
public class HintAnimator implements Runnable {

    private Handler handler;
    private View view;
    private boolean dimmed;

    public void start(Handler handler, View view) {
        stop();
        this.handler = handler;
        this.view = view;
        handler.post(this);
    }

    /**
     * The view is left fully shown.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(this);
            view.setAlpha(1f);
            dimmed = false;
            handler = null;
        }
    }

    @Override
    public void run() {
        dimmed = !dimmed;
        view.setAlpha(dimmed ? 0.3f : 1f);
        handler.postDelayed(this, 500);
    }
}
