/*
 * Holds one detection category as exchanged in JSON through Moshi, plus two runtime-only values
 * that other code fills in after parsing: an Android colour int and a compiled pattern.
 * DetectorEngine reads the label, suspicion and colour int to build highlight types. It matches by
 * either the pattern or the category's expression list, depending on whether regex is null.
 */
package com.mivetec.fakenewsapp.api;

import com.squareup.moshi.Json;

import java.util.regex.Pattern;

public class Category {

    @Json(name = "id")
    private Long id;

    @Json(name = "name")
    private String name;

    @Json(name = "highlightColor")
    private String highlightColor;

    @Json(name = "suspicion")
    private Integer suspicion;

    @Json(name = "label")
    private String label;

    /**
     * When null, DetectorEngine matches this category by its expression list instead of by a
     * pattern.
     */
    @Json(name = "regex")
    private String regex;

    /**
     * Transient, so Moshi neither reads nor writes it; it stays 0 until setHighlightColorInt is
     * called.
     */
    private transient int highlightColorInt;

    /**
     * Transient as well; while null, the engine logs an error and treats the category as never
     * matching.
     */
    private transient Pattern compiledRegex;

    protected Category() { }

    public Category(Long id, String name, String highlightColor, Integer suspicion, String label, String regex) {
        this.id = id;
        this.name = name;
        this.highlightColor = highlightColor;
        this.suspicion = suspicion;
        this.label = label;
        this.regex = regex;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Integer getSuspicion() {
        return suspicion;
    }

    public void setSuspicion(Integer suspicion) {
        this.suspicion = suspicion;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHighlightColorInt(int highlightColorInt) {
        this.highlightColorInt = highlightColorInt;
    }

    public int getHighlightColorInt() {
        return highlightColorInt;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public Pattern getCompiledRegex() {
        return compiledRegex;
    }

    public void setCompiledRegex(Pattern compiledRegex) {
        this.compiledRegex = compiledRegex;
    }
}
