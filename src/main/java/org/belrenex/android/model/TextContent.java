/*
 * Models a text as sections, each made of chunks with character positions and times, each chunk
 * holding items with their own positions. A section renders itself as HTML: chunks become spans
 * with id chunk_N, and items become clickable spans with id item_C_I, classed by a color map keyed
 * on item id. Rendering sorts the chunk and item lists in place by start position. ItemId indexes
 * therefore refer to that sorted order, so lookups and navigation match the markup only after
 * getHTML has run. parseItemHTMLId turns a span id back into an ItemId, and the next/previous
 * methods walk items across chunks, skipping chunks without items.
 */
package org.belrenex.android.model;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TextContent extends BaseEntity {

    /**
     * Nullable list of the text's sections, set only through the setter.
     */
    private List<Section> sectionList;
    private Long currentTimePosition;

    public List<Section> getSectionList() {
        return sectionList;
    }

    public void setSectionList(List<Section> sectionList) {
        this.sectionList = sectionList;
    }

    public Long getCurrentTimePosition() {
        return currentTimePosition;
    }

    public void setCurrentTimePosition(Long currentTimePosition) {
        this.currentTimePosition = currentTimePosition;
    }



    /**
     * One section of the text. It has an index, start and end positions, start and end times, a
     * file name, and the chunks that make it up.
     */
    public final static class Section extends BaseEntity {

        private Integer index;
        private Integer positionEnd;
        private Integer positionStart;
        private Integer timeEnd;
        private Integer timeStart;
        private String fileName;
        /**
         * Reordered in place by getHTML, so indexes taken before rendering may not match those
         * taken after.
         */
        private List<TextChunk> textChunk;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Integer getPositionEnd() {
            return positionEnd;
        }

        public void setPositionEnd(Integer positionEnd) {
            this.positionEnd = positionEnd;
        }

        public Integer getPositionStart() {
            return positionStart;
        }

        public void setPositionStart(Integer positionStart) {
            this.positionStart = positionStart;
        }

        public Integer getTimeEnd() {
            return timeEnd;
        }

        public void setTimeEnd(Integer timeEnd) {
            this.timeEnd = timeEnd;
        }

        public Integer getTimeStart() {
            return timeStart;
        }

        public void setTimeStart(Integer timeStart) {
            this.timeStart = timeStart;
        }

        public List<TextChunk> getTextChunk() {
            return textChunk;
        }

        public void setTextChunk(List<TextChunk> textChunk) {
            this.textChunk = textChunk;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return "Section{" +
                   ", positionEnd=" + positionEnd +
                   ", positionStart=" + positionStart +
                   ", timeEnd=" + timeEnd +
                   ", timeStart=" + timeStart +
                   ", textChunk=" + textChunk +
                   '}';
        }


        /**
         * Collections.sort throws on a null list, so textChunk must be set. Chunk elements are
         * dereferenced in the loop below, so they must be non-null. The colorMap, which may be
         * null, is passed unchanged to every chunk.
         */
        public String getHTML(HashMap<Integer, TextChunk.TextItem.ItemColor> colorMap) {
            //sort array before display
            Collections.sort(textChunk, new Comparator<TextChunk>(){
                @Override
                public int compare(TextChunk textChunk1, TextChunk textChunk2){
                    // If either chunk is null, the two compare as equal. A null start position
                    // counts as 0.
                    int result = 0;
                    if (textChunk1 != null && textChunk2 != null){
                        int startPos1 = (textChunk1.getPositionStart() != null)? textChunk1.getPositionStart() : 0;
                        int startPos2 = (textChunk2.getPositionStart() != null)? textChunk2.getPositionStart() : 0;
                        result = startPos1 - startPos2;
                    }
                    return result;
                }
            });

            // chunkId is the index in the sorted list. For example, chunks starting at 40, 0 and
            // 12 are sorted to 0, 12 and 40 and get chunk_0, chunk_1 and chunk_2. The same index
            // goes into each item span id.
            int chunkId = 0;
            StringBuffer buff = new StringBuffer();
            for (TextChunk oneChunk : textChunk){
                buff.append("<span id=\"chunk_").append(chunkId).append("\">");
                buff.append(oneChunk.getHTML(chunkId, colorMap));
                buff.append("</span>");
                chunkId++;
            }
            return buff.toString();
        }


        /**
         * htmlId must be non-null. Splitting "item_2_5" on underscores gives ["item", "2", "5"],
         * so the result is ItemId(2, 5). The first part is not checked, and parts beyond the third
         * are ignored.
         */
        public ItemId parseItemHTMLId(String htmlId) {
            ItemId result = null;
            String[] idParts = htmlId.split("_");
            // An id with fewer than three parts yields null.
            if (idParts.length >= 3){
                try{
                    int chunkId = Integer.parseInt(idParts[1]);
                    int itemId = Integer.parseInt(idParts[2]);
                    // The numbers are compared with the chunk and item list sizes before the
                    // result is built.
                    if (chunkId <= textChunk.size()){
                        TextChunk chunk = textChunk.get(chunkId);
                        if (chunk != null && itemId <= chunk.getItem().size()){
                            result = new ItemId(chunkId, itemId);
                        }
                    }
                } catch (NumberFormatException e) {
                    // we'll remain null if ids are not integer variables
                }
            }
            return result;
        }

        /**
         * The lookup goes straight to the indexes with no range checks, so an ItemId outside the
         * lists throws IndexOutOfBoundsException.
         */
        public TextChunk.TextItem getItemByHTMLId(ItemId htmlId) {
            TextChunk chunk = textChunk.get(htmlId.getChunkId());
            return chunk.item.get(htmlId.itemId);
        }

        /**
         * Item positions count from the start of the section, while chunk.text begins at the
         * chunk's positionStart, so both ends are shifted. Example: a chunk starting at 100 with
         * an item from 104 to 109 gives substring(4, 9), five characters with the end excluded.
         */
        public String getItemTextByHTMLId(ItemId htmlId) {
            TextChunk chunk = textChunk.get(htmlId.getChunkId());
            TextChunk.TextItem item = chunk.item.get(htmlId.itemId);
            return chunk.text.substring(
                item.getPositionStart() - chunk.getPositionStart(),
                item.getPositionEnd() - chunk.getPositionStart()
            );
        }


        /**
         * Within a chunk, the next item is the same chunk at item index + 1. From the last item of
         * a chunk, the search moves to later chunks. At the last item of the last chunk, the
         * result is null. The focused chunk's item list must be non-null.
         */
        public ItemId getNextItemId(ItemId focusedHtmlId) {
            ItemId result = null;
            TextChunk chunk = textChunk.get(focusedHtmlId.getChunkId());

            if (focusedHtmlId.getItemId() == (chunk.getItem().size()-1)){
                if (focusedHtmlId.getChunkId() != (textChunk.size()-1)){

                    //find first not empty chunk; if none is found till the end of Section there is no next item
                    int plus = 1;
                    do {
                        if (textChunk.get(focusedHtmlId.getChunkId()+plus).item != null &&
                            textChunk.get(focusedHtmlId.getChunkId()+plus).item.size() != 0){
                            return new ItemId(focusedHtmlId.getChunkId() + plus, 0);
                        }
                        plus++;
                    } while (focusedHtmlId.getChunkId() + plus < textChunk.size());

                    return result;
                }
            } else {
                result = new ItemId(focusedHtmlId.getChunkId(), focusedHtmlId.getItemId()+1);
            }
            return result;
        }

        /**
         * Unlike getNextItemId, this never reads the focused chunk; only the item index decides.
         * (0, 0) gives null, and any item above 0 steps back by one in the same chunk.
         */
        public ItemId getPrevItemId(ItemId focusedHtmlId) {
            ItemId result = null;

            if (focusedHtmlId.getItemId() == 0){
                if (focusedHtmlId.getChunkId() != 0){

                    //find last not empty chunk before this one; if none is found there is no previous item
                    int minus = 1;
                    do {
                        if (textChunk.get(focusedHtmlId.getChunkId()-minus).item != null &&
                            textChunk.get(focusedHtmlId.getChunkId()-minus).item.size() != 0){
                            return new ItemId(
                                focusedHtmlId.getChunkId()-minus,
                                textChunk.get(focusedHtmlId.getChunkId()-minus).item.size() - 1
                            );
                        }
                        minus++;
                    } while (focusedHtmlId.getChunkId() >= minus);

                    return result;
                }
            } else {
                result = new ItemId(focusedHtmlId.getChunkId(), focusedHtmlId.getItemId()-1);
            }
            return result;
        }



        //// HELPING CLASSES

        public static class ItemId {

            /**
             * This is the index into the section's chunk list after sorting by start position.
             */
            private int chunkId;
            /**
             * This is the index into that chunk's item list after sorting, not the item's entity
             * id.
             */
            private int itemId;
            public ItemId(int chunkId, int itemId) {
                this.chunkId = chunkId;
                this.itemId = itemId;
            }

            public int getChunkId() {
                return chunkId;
            }

            public int getItemId() {
                return itemId;
            }

            /**
             * This uses the same "item_<chunk>_<item>" format that getHTML writes and
             * parseItemHTMLId reads. For example, ItemId(2, 5) gives "item_2_5", which parses back
             * to ItemId(2, 5).
             */
            public String getHTMLSpanId() {
                return "item_" + this.chunkId + "_" + this.itemId;
            }
        }


        /**
         * One stretch of text. Its own string starts at positionStart, and it holds the items
         * found inside that range.
         */
        public static final class TextChunk extends BaseEntity {

            /**
             * These strings are written verbatim into the class attributes of the item spans, so
             * renaming one changes the generated markup.
             */
            private final static String CLASS_IN_DICT = "inDictionary";
            private final static String CLASS_MY_KNOWLEDGE = "inMyKnowlege";
            private final static String CLASS_NO_LEARNED = "notLearned";
            private final static String CLASS_REPETITION = "Repetition";

            private Integer positionEnd;
            private Integer positionStart;
            private String text;
            private Long timeEnd;
            private Long timeStart;
            /**
             * This may be null. getHTML and the navigation methods treat null the same as an empty
             * list.
             */
            private List<TextItem> item;

            public Integer getPositionEnd() {
                return positionEnd;
            }

            public void setPositionEnd(Integer positionEnd) {
                this.positionEnd = positionEnd;
            }

            public Integer getPositionStart() {
                return positionStart;
            }

            public void setPositionStart(Integer positionStart) {
                this.positionStart = positionStart;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }

            public Long getTimeEnd() {
                return timeEnd;
            }

            public void setTimeEnd(Long timeEnd) {
                this.timeEnd = timeEnd;
            }

            public Long getTimeStart() {
                return timeStart;
            }

            public void setTimeStart(Long timeStart) {
                this.timeStart = timeStart;
            }

            public List<TextItem> getItem() {
                return item;
            }

            public void setItem(List<TextItem> item) {
                this.item = item;
            }

            @Override
            public String toString() {
                return "TextChunk{" +
                       "positionEnd=" + positionEnd +
                       ", positionStart=" + positionStart +
                       ", text='" + text + '\'' +
                       ", timeEnd=" + timeEnd +
                       ", timeStart=" + timeStart +
                       ", item=" + item +
                       '}';
            }


            /**
             * chapterId is the chunk's index in its section and goes into every item span id.
             * Items are sorted in place, and prevPos tracks an offset into text relative to
             * positionStart. Example: text "a cat sat" starts at 0 and ends at 8, with one item
             * from 2 to 5. The gap "a " is added, then "cat" inside a span, then the tail " sat",
             * giving "a <span ...>cat</span> sat".
             */
            public String getHTML(int chapterId, HashMap<Integer, TextItem.ItemColor> colorMap) {
                StringBuffer buff = new StringBuffer();
                int prevPos = 0;
                // We have to consider that text chunk could contain no items
                if (item != null){

                    Collections.sort(item, new Comparator<TextItem>(){
                        @Override
                        public int compare(TextItem textItem1, TextItem textItem2){

                            int result = 0;
                            if (textItem1 != null && textItem2 != null){
                                int startPos1 = (textItem1.getPositionStart() != null)? textItem1.getPositionStart() : 0;
                                int startPos2 = (textItem2.getPositionStart() != null)? textItem2.getPositionStart() : 0;
                                result = startPos1 - startPos2;
                            }

                            return result;
                        }
                    });

                    int itemId = 0;
                    for (TextItem oneItem : item){
                        // The text before the item is appended HTML-escaped, sliced relative to
                        // the chunk's positionStart.
                        if (oneItem.getPositionStart() > prevPos){
                            //we have text between two spans and append it escaped for the page
                            buff.append(TextUtils.htmlEncode(text.substring(prevPos, oneItem.getPositionStart() - positionStart)));
                        }

                        String classId = "";
                        // getId() is unboxed only when a map is given. In that case every item
                        // needs a non-null id, and items without an entry in the map get an empty
                        // class.
                        if (colorMap != null && colorMap.containsKey(oneItem.getId().intValue())){
                            classId = getClassIdByColorMode(colorMap.get(oneItem.getId().intValue()));
                        }
                        // onTapItem(this) is written into the markup as the tap handler, and the
                        // id follows the item_<chunk>_<item> format that parseItemHTMLId reads.
                        buff.append("<span onClick=\"onTapItem(this)\"").
                             append(" id=\"item_").append(chapterId).append("_").append(itemId).append("\"").
                             append(" class=\"").append(classId).append("\"").
                             append(">");

                        buff.append(TextUtils.htmlEncode(text.substring(
                            oneItem.getPositionStart() - positionStart,
                            oneItem.getPositionEnd() - positionStart
                        )));

                        buff.append("</span>");
                        prevPos = oneItem.getPositionEnd() - positionStart;
                        itemId ++;
                    }
                }
                // After the last item, the remaining text is added up to positionEnd inclusive,
                // hence the + 1 on the substring end.
                if (prevPos < this.getPositionEnd()){
                    buff.append(TextUtils.htmlEncode(text.substring(prevPos, positionEnd - positionStart+1)));
                }

                // replace line breaks in the text by <br> for the web view
                return buff.toString().replaceAll("\\n", "<br>");
            }

            private String getClassIdByColorMode(TextItem.ItemColor colorMode) {
                String className = "";
                // Each of the four constants maps to one class name. The empty default is kept
                // only if a constant is added without a case.
                switch (colorMode) {
                    case ColorDictionary:
                        className = CLASS_IN_DICT;
                        break;
                    case ColorRepetition:
                        className = CLASS_REPETITION;
                        break;
                    case ColorMyKnowledge:
                        className = CLASS_MY_KNOWLEDGE;
                        break;
                    case ColorNotLearned:
                        className = CLASS_NO_LEARNED;
                        break;
                }
                return className;
            }



            //// HELPING CLASSES

            public final static class TextItem extends BaseEntity {
                /**
                 * Positions count from the start of the section, and the end is exclusive when the
                 * text is sliced.
                 */
                private Integer positionEnd;
                private Integer positionStart;

                public Integer getPositionEnd() {
                    return positionEnd;
                }

                public void setPositionEnd(Integer positionEnd) {
                    this.positionEnd = positionEnd;
                }

                public Integer getPositionStart() {
                    return positionStart;
                }

                public void setPositionStart(Integer positionStart) {
                    this.positionStart = positionStart;
                }

                @Override
                public String toString() {
                    return "Item{" +
                           "id=" + id +
                           ", positionEnd=" + positionEnd +
                           ", positionStart=" + positionStart +
                           '}';
                }


                /**
                 * The values stored in the color map passed to getHTML, each picking one CSS class
                 * for an item span.
                 */
                public enum ItemColor {
                    ColorDictionary,
                    ColorNotLearned,
                    ColorMyKnowledge,
                    ColorRepetition
                }
            }
        }
    }
}
