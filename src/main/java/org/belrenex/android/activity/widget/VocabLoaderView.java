/*
 * An ImageView that shows the loader drawable at image level 0 and starts with its animating flag
 * cleared. All three constructors run this same setup, so creating it in code or from XML behaves
 * alike.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.belrenex.android.bookshelf.R;

public class VocabLoaderView extends ImageView {

    boolean animating;

    public VocabLoaderView(Context context) {
        super(context);
        initView();
    }

    public VocabLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VocabLoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setImageResource(R.drawable.loader);
        setImageLevel(0);
        animating = false;
    }

}
