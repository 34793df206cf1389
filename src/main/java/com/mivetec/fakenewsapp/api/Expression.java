/*
 * Holds one expression as read from the API: its words as one string and its category id, with
 * getters only. wordList is the one field that changes after loading.
 */
package com.mivetec.fakenewsapp.api;

import com.squareup.moshi.Json;

import java.util.List;

/**
 * A word expression of a category, loaded from the API by Moshi. It matches when its words arrive
 * one after another.
 */
public class Expression {

    @Json(name = "words")
    private String words;

    @Json(name = "categoryId")
    private Long categoryId;

    /**
     * Transient, so it is never read from or written to JSON. Set by DetectionData from words.
     */
    private transient List<String> wordList;

    /**
     * No-argument constructor for JSON deserialization.
     */
    protected Expression() { }

    /**
     * Builds an expression by hand. wordList stays null until setWordList is called.
     */
    public Expression(String words, Long categoryId) {
        this.words = words;
        this.categoryId = categoryId;
    }

    public String getWords() {
        return words;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public List<String> getWordList() {
        return wordList;
    }

    public void setWordList(List<String> wordList) {
        this.wordList = wordList;
    }
}
