/*
 * Describes how a detected word is highlighted: colour, suspicion level and an optional label.
 * Within a match only the first word's type carries a label, and isLabeled tells the two kinds
 * apart.
 */
package com.mivetec.fakenewsapp.engine;

public class EntryType {

    private final int suspicion;

    private final String label;

    private final int highlightColor;

    EntryType(String label, int suspicion, int highlightColor) {
        this.suspicion = suspicion;
        this.label = label;
        this.highlightColor = highlightColor;
    }

    public int getSuspicion() {
        return suspicion;
    }

    public boolean isLabeled() {
        return label != null;
    }

    public String getLabel() {
        return label;
    }

    public int getHighlightColor() {
        return highlightColor;
    }
}
