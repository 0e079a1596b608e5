/*
 * A full overlay that starts hidden and dims whatever is behind it with a translucent black
 * background. It shows a centered loading wheel with a message line just below. While visible, it
 * consumes every touch, so the views underneath receive none. All three constructors run the same
 * setup, so creating the overlay in code or from XML gives the same result. Callers change its
 * visibility and set the message text.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrenex.android.bookshelf.R;

public class VocabGlobalLoaderView extends RelativeLayout implements View.OnTouchListener{

    private VocabLoaderView loader;
    private TextView messageText;

    public VocabGlobalLoaderView(Context context) {
        super(context);
        setupViews();
    }

    public VocabGlobalLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public VocabGlobalLoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    private void setupViews() {
        // The overlay stays hidden until a caller makes it visible.
        setVisibility(GONE);
        setOnTouchListener(this);
        // An alpha of 0xB4 is 180 of 255, about 71 percent opaque black.
        setBackgroundColor(Color.argb(0xB4, 0x00, 0x00, 0x00));

        // add loader spinning wheel to the middle of the screen
        loader = new VocabLoaderView(getContext());
        // The id is needed because the message's BELOW rule refers to the wheel by this id.
        loader.setId(R.id.loader);
        RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loaderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(loader, loaderParams);

        // add message centered right below the wheel
        messageText = new TextView(getContext());
        messageText.setTextColor(Color.argb(0xFF, 0xD3, 0xD3, 0xD3));
        messageText.setTextSize(16);
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        messageParams.addRule(RelativeLayout.BELOW, R.id.loader);
        // Nine density-independent pixels are converted to pixels. For example, a density of 2.0
        // gives an 18 px gap.
        messageParams.topMargin = (int) (9 * getResources().getDisplayMetrics().density);
        addView(messageText, messageParams);
    }


    public void setText(String text) {
        messageText.setText(text);
    }


    /**
     * Returning true consumes the event, which is what keeps taps from reaching the views
     * underneath.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // block all touches
        return true;
    }
}
