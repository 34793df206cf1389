/*
 * Pairs an EntryType with the screen rectangle of one word, giving one highlight per matched word.
 */
package com.mivetec.fakenewsapp.engine;

import android.graphics.Rect;

public class DetectionEntry {

    private final EntryType entryType;

    private final Rect bounds;

    public DetectionEntry(EntryType entryType, Rect bounds) {
        this.entryType = entryType;
        this.bounds = bounds;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public Rect getBounds() {
        return bounds;
    }
}
