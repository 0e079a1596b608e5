package org.belrenex.android.activity.reader;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Expands the translation panel once the details text is set. The slide starts after the new text
 * is laid out, because it stops at the text's height; the watcher then removes itself, so the
 * details button can add it again for the next expansion.
 */
public class DetailsTextWatcher implements TextWatcher {

    private final TranslationPanel panel;

    public DetailsTextWatcher(TranslationPanel panel) {
        this.panel = panel;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        panel.detailsText.post(new Runnable() {
            public void run() {
                panel.detailsText.removeTextChangedListener(DetailsTextWatcher.this);
                panel.slidePanel();
            }
        });
    }
}
