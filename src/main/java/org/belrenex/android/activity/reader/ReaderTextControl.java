package org.belrenex.android.activity.reader;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.belrenex.android.bookshelf.R;
import org.belrenex.android.model.KnowledgeRecord;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TextContent.Section.TextChunk;
import org.belrenex.android.model.TextContent.Section.TextChunk.TextItem;
import org.belrenex.android.model.TextContent.Section.TextChunk.TextItem.ItemColor;

/**
 * Shows one section of the chapter text in the reader's text view. Every text item is a tappable
 * span; the chunk being played and the focused item get a background, and items are coloured by
 * the current filter (knowledge status or dictionary). A sideways fling turns to the neighbouring
 * section. Chunk indices follow the section's chunk list, as the player counts them.
 */
public class ReaderTextControl {

    private static final int COLOR_CHUNK = 0xFFFFE08A;
    private static final int COLOR_FOCUS = 0xFF9CCFFF;

    private final TextView textView;
    private TextContent content;
    private int sectionIndex = -1;
    /**
     * Start offset of each chunk in the shown text; the last entry is the text's length.
     */
    private int[] chunkStarts = new int[0];
    private final HashMap<Integer, ItemColor> colorMap = new HashMap<Integer, ItemColor>();
    private final BackgroundColorSpan chunkSpan = new BackgroundColorSpan(COLOR_CHUNK);
    private final BackgroundColorSpan focusSpan = new BackgroundColorSpan(COLOR_FOCUS);
    private ItemSpan focusedItem;
    private boolean itemsSelectable = true;
    private TranslationPanel detailPanel;
    private ItemActionListener itemActionListener;
    private ReaderTextActionListener readerTextActionListener;

    public ReaderTextControl(Activity activity) {
        textView = (TextView) activity.findViewById(R.id.reader_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (content != null && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
                    int next = sectionIndex + (velocityX < 0 ? 1 : -1);
                    if (next >= 0 && next < content.getSectionList().size()) {
                        showSection(next, 0);
                        if (readerTextActionListener != null) {
                            readerTextActionListener.onReaderTextPageChanged(next);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void setContent(TextContent content) {
        this.content = content;
    }

    /**
     * Shows the section and scrolls to the chunk that starts at or before the given text
     * position. The chunk highlight and the focus are cleared.
     */
    public void showSection(int sectionIndex, int position) {
        this.sectionIndex = sectionIndex;
        focusedItem = null;
        List<TextChunk> chunks = content.getSectionList().get(sectionIndex).getTextChunk();
        SpannableStringBuilder text = new SpannableStringBuilder();
        chunkStarts = new int[chunks.size() + 1];
        int scrollChunk = 0;
        for (int i = 0; i < chunks.size(); i++) {
            TextChunk chunk = chunks.get(i);
            int start = text.length();
            chunkStarts[i] = start;
            if (chunk.getPositionStart() <= position) {
                scrollChunk = i;
            }
            text.append(chunk.getText());
            if (chunk.getItem() != null) {
                // Item positions share the chunk's coordinates, and its text begins at
                // positionStart.
                for (TextItem item : chunk.getItem()) {
                    text.setSpan(new ItemSpan(item),
                            start + item.getPositionStart() - chunk.getPositionStart(),
                            start + item.getPositionEnd() - chunk.getPositionStart(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        chunkStarts[chunks.size()] = text.length();
        textView.setText(text, TextView.BufferType.SPANNABLE);
        applyColors();
        scrollToChunk(scrollChunk);
    }

    public void highlightChunk(int chunkIndex) {
        if (chunkIndex >= 0 && chunkIndex < chunkStarts.length - 1) {
            getText().setSpan(chunkSpan, chunkStarts[chunkIndex], chunkStarts[chunkIndex + 1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scrollToChunk(chunkIndex);
        }
    }

    public void clearChunkHighlight() {
        getText().removeSpan(chunkSpan);
    }

    public void scrollToChunk(int chunkIndex) {
        if (chunkIndex >= 0 && chunkIndex < chunkStarts.length - 1) {
            textView.bringPointIntoView(chunkStarts[chunkIndex]);
        }
    }

    /**
     * While items are not selectable (during playback) taps on words do nothing.
     */
    public void setItemsSelectable(boolean itemsSelectable) {
        this.itemsSelectable = itemsSelectable;
    }

    public void clearFocus() {
        focusedItem = null;
        getText().removeSpan(focusSpan);
    }

    /**
     * The text area changes size with the panel, so the focused word is brought back into view.
     */
    public void handlePanelExpanded() {
        if (focusedItem != null) {
            textView.bringPointIntoView(getText().getSpanStart(focusedItem));
        }
    }

    /**
     * Knowledge status 1 is known, 3 is due for repetition, anything else is not learned yet.
     */
    public void setKnowledgeRecords(List<KnowledgeRecord> records) {
        colorMap.clear();
        for (KnowledgeRecord record : records) {
            int status = record.getKnowledgestatus();
            colorMap.put(record.getId(), status == 1 ? ItemColor.ColorMyKnowledge
                    : status == 3 ? ItemColor.ColorRepetition : ItemColor.ColorNotLearned);
        }
        applyColors();
    }

    /**
     * Marks the items that have dictionary entries.
     */
    public void setDictionaryFilter(List<Integer> itemIds) {
        colorMap.clear();
        for (Integer itemId : itemIds) {
            colorMap.put(itemId, ItemColor.ColorDictionary);
        }
        applyColors();
    }

    public void clearFilter() {
        colorMap.clear();
        applyColors();
    }

    /**
     * A word just added to the exercises is not learned yet.
     */
    public void markItemSaved(Integer itemId) {
        colorMap.put(itemId, ItemColor.ColorNotLearned);
        applyColors();
    }

    private void applyColors() {
        Spannable text = getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        for (ItemSpan span : text.getSpans(0, text.length(), ItemSpan.class)) {
            ItemColor color = colorMap.get(span.item.getId().intValue());
            if (color != null) {
                text.setSpan(new ForegroundColorSpan(getColor(color)), text.getSpanStart(span),
                        text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static int getColor(ItemColor color) {
        switch (color) {
            case ColorDictionary:
                return 0xFF2A62B8;
            case ColorMyKnowledge:
                return 0xFF3C9A3C;
            case ColorRepetition:
                return 0xFFE08A00;
            default:
                return 0xFFC8372D;
        }
    }

    private Spannable getText() {
        return (Spannable) textView.getText();
    }

    public void setDetailPanel(TranslationPanel detailPanel) {
        this.detailPanel = detailPanel;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void setReaderTextActionListener(ReaderTextActionListener readerTextActionListener) {
        this.readerTextActionListener = readerTextActionListener;
    }

    public interface ItemActionListener {
        void onItemFocused(TextItem item, String value);
    }

    public interface ReaderTextActionListener {
        void onReaderTextPageChanged(int sectionIndex);
    }

    /**
     * A tap focuses the item and hands it with its text to the detail panel and the listener.
     */
    private final class ItemSpan extends ClickableSpan {
        private final TextItem item;

        ItemSpan(TextItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            if (itemsSelectable) {
                Spannable text = getText();
                int start = text.getSpanStart(this);
                int end = text.getSpanEnd(this);
                focusedItem = this;
                text.setSpan(focusSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                String value = text.subSequence(start, end).toString();
                if (detailPanel != null) {
                    detailPanel.onItemFocused(item, value);
                }
                if (itemActionListener != null) {
                    itemActionListener.onItemFocused(item, value);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Words keep the text's look; only the filters colour them.
        }
    }
}
