/*
 * Collects the detection entries of one group in insertion order; DetectorEngine fills it and
 * posts it on the EventBus when a group finishes.
 */
package com.mivetec.fakenewsapp.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DetectionResult implements Iterable<DetectionEntry> {

    private final List<DetectionEntry> entries;

    public DetectionResult() {
        entries = new ArrayList<>();
    }

    /**
     * Copies the list, not the entries, so both results share the same DetectionEntry objects.
     */
    public DetectionResult(DetectionResult other) {
        entries = new ArrayList<>(other.entries);
    }

    public void addEntry(DetectionEntry entry) {
        entries.add(entry);
    }

    public void addAllEntries(List<DetectionEntry> entries) {
        this.entries.addAll(entries);
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    @Override
    public Iterator<DetectionEntry> iterator() {
        return entries.iterator();
    }
}
