/*
 * Entity that groups a base audio URL, a list of dictionary descriptors and a list of word
 * records. Each word record ties a text item id to its dictionary entries. The nested classes are
 * static, so a JSON mapper such as the Jackson annotation here implies can create them without an
 * outer instance. Each list may be null when it is not set.
 */
package org.belrenex.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContentBundle extends BaseEntity {

    private String baseAudioURL;

    private List<DictionaryInfo> dictionaryInfo;

    private List<WordInfo> textItemWordInfo;


    public String getBaseAudioURL() {
        return baseAudioURL;
    }

    public void setBaseAudioURL(String baseAudioURL) {
        this.baseAudioURL = baseAudioURL;
    }

    public List<DictionaryInfo> getDictionaryInfo() {
        return dictionaryInfo;
    }

    public void setDictionaryInfo(List<DictionaryInfo> dictionaries) {
        this.dictionaryInfo = dictionaries;
    }

    public List<WordInfo> getTextItemWordInfo() {
        return textItemWordInfo;
    }

    public void setTextItemWordInfo(List<WordInfo> textItemWordInfo) {
        this.textItemWordInfo = textItemWordInfo;
    }



    //// HELPING CLASSES ////

    public static class WordInfo {

        /**
         * Through get_id and set_id, this field becomes a property named _id, separate from the
         * JSON "id" key mapped onto textItemId below.
         */
        private Integer _id;
        @JsonProperty("id")
        private Integer textItemId;

        private List<DictionaryEntry> worddetails;

        public Integer get_id() {
            return _id;
        }

        public void set_id(Integer _id) {
            this._id = _id;
        }

        public Integer getTextItemId() {
            return textItemId;
        }

        public void setTextItemId(Integer id) {
            this.textItemId = id;
        }

        public List<DictionaryEntry> getWorddetails() {
            return worddetails;
        }

        public void setWorddetails(List<DictionaryEntry> worddetails) {
            this.worddetails = worddetails;
        }
    }


    public static class DictionaryInfo {

        private Integer id;
        private String name;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
