/*
 * Holds one dictionary entry as plain properties: a base form, definition, inflection, examples,
 * several translation fields, lexeme and translation ids, and an audio file string. Nothing here
 * is computed; each getter returns what its setter last stored.
 */
package org.belrenex.android.model;

import java.util.List;

public class DictionaryEntry extends BaseEntity {
	
	private String baseform;
	private String definition;
	/**
	 * Starts at 0 rather than null, unlike every other field here, so getDictionaryId gives 0
	 * until it is set; setDictionaryId(null) can still make it null.
	 */
	private Integer dictionaryId = 0;
	/**
	 * Examples kept as a list, next to exampleStr, which holds a single string; neither setter
	 * touches the other, so a caller that fills one must fill the other itself if both are read.
	 */
	private List<String> example;
	private String inflection;
	private Long lexemeId;
	private String partfspeech;
	private String translation;
	private String translationdefinition;
	private String translationexample;
	private String translationmeaning;
	private String exampleStr;
	private Long translationId;
	private String audioFile;
	
	public String getBaseform() {
		return baseform;
	}
	public void setBaseform(String baseform) {
		this.baseform = baseform;
	}
	public String getDefinition() {
		return definition;
	}
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	public Integer getDictionaryId() {
		return dictionaryId;
	}
	public void setDictionaryId(Integer dictionaryId) {
		this.dictionaryId = dictionaryId;
	}
	/**
	 * Returns the stored list itself, not a copy, so changes made through it show up in this
	 * entry.
	 */
	public List<String> getExample() {
		return example;
	}
	public void setExample(List<String> example) {
		this.example = example;
	}
	public String getInflection() {
		return inflection;
	}
	public void setInflection(String inflection) {
		this.inflection = inflection;
	}
	public Long getLexemeId() {
		return lexemeId;
	}
	public void setLexemeId(Long lexemeId) {
		this.lexemeId = lexemeId;
	}
	public String getPartfspeech() {
		return partfspeech;
	}
	public void setPartfspeech(String partfspeech) {
		this.partfspeech = partfspeech;
	}
	public String getTranslation() {
		return translation;
	}
	public void setTranslation(String translation) {
		this.translation = translation;
	}
	public String getTranslationdefinition() {
		return translationdefinition;
	}
	public void setTranslationdefinition(String translationdefinition) {
		this.translationdefinition = translationdefinition;
	}
	public String getTranslationexample() {
		return translationexample;
	}
	public void setTranslationexample(String translationexample) {
		this.translationexample = translationexample;
	}
	public String getTranslationmeaning() {
		return translationmeaning;
	}
	public void setTranslationmeaning(String translationmeaning) {
		this.translationmeaning = translationmeaning;
	}
	public String getExampleStr() {
		return exampleStr;
	}
	public void setExampleStr(String exampleStr) {
		this.exampleStr = exampleStr;
	}
	public Long getTranslationId() {
		return translationId;
	}
	public void setTranslationId(Long translationId) {
		this.translationId = translationId;
	}
	public String getAudioFile() {
		return audioFile;
	}
	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}
	
}
