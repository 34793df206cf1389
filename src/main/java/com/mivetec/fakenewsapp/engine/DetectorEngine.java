/*
 * Scans words, each with its screen bounds, against the categories in DetectionData and turns each
 * match into highlight entries. Each submitted word is cleaned, pinged in the background if it
 * looks like a URL, and appended to a memory of recent words. Categories are then tried in order
 * until one matches a run of words ending at the newest. A match moves those words' bounds into
 * the current DetectionResult and empties the memory. blockFinished only drops memory, while
 * groupFinished posts the result and starts a new one.
 */
package com.mivetec.fakenewsapp.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Patterns;

import com.mivetec.fakenewsapp.MainActivity;
import com.mivetec.fakenewsapp.SettingsActivity;
import com.mivetec.fakenewsapp.api.Category;
import com.mivetec.fakenewsapp.api.Expression;
import com.mivetec.fakenewsapp.misc.DetectionData;
import com.mivetec.fakenewsapp.misc.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class DetectorEngine {

    /**
     * Word counts are at least 1, so -1 cannot be confused with a real count.
     */
    private static final int NO_MATCH = -1;

    private final Context context;

    /**
     * Words since the last match, oldest first; cleared on every match and at the end of each
     * block and group.
     */
    private final List<MemoryElement> memory;

    private DetectionResult result;

    /**
     * Read once here, so a later change to the setting only takes effect in a new engine.
     */
    private final boolean showBrokenLinks;

    private final SharedPreferences preferences;

    public DetectorEngine(Context context) {
        this.context = context;

        preferences = context.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE);

        memory = new ArrayList<>();
        result = new DetectionResult();

        showBrokenLinks = preferences.getBoolean(SettingsActivity.SHOW_BROKEN_LINKS, true);
    }

    public void submitWord(String word, Rect bounds) {

        String s = cleanWord(word);

        if (Patterns.WEB_URL.matcher(s).matches()) {

            Utils.log("URL detected: " + s);

            if (showBrokenLinks) {
                new PingAsyncTask(s, bounds).execute(context);
            }
        }

        // Appended before matching, so every match must end with this word.
        memory.add(new MemoryElement(s, bounds));

        for (Category category : DetectionData.getCategories()) {

            // SettingsActivity saves each category's switch under the category's name
            if (!preferences.getBoolean(category.getName(), true)) {
                continue;
            }

            boolean found;

            if (category.getRegex() == null) {
                found = detectInNormalCategory(category);
            } else {
                found = detectInRegexCategory(category);
            }

           // The first category that matches wins; the rest are not tried for this word.
           if (found) {
               break;
           }
        }
    }

    /**
     * Trims and drops at most one trailing . , ? or !, so "fake!?" becomes "fake!" and "news."
     * becomes "news".
     */
    private String cleanWord(String word) {

        String s = word.trim();

        if (s.endsWith(".") || s.endsWith(",")  || s.endsWith("?") || s.endsWith("!")) {
            s = s.substring(0, s.length()-1);
        }

        return s;
    }

    private boolean detectInNormalCategory(Category category) {

            List<Expression> expressions = DetectionData.getExpressionsForCategory(category.getId());

            EntryType labeled = new EntryType(category.getLabel(), category.getSuspicion(), category.getHighlightColorInt());
            EntryType notLabeled = new EntryType(null, category.getSuspicion(), category.getHighlightColorInt());

            return findExpressionsInMemory(expressions, labeled, notLabeled);
    }

    /**
     * Unlike the expression path, the match length here comes from how many trailing words the
     * pattern needed.
     */
    private boolean detectInRegexCategory(Category category) {

        EntryType labeled = new EntryType(category.getLabel(), category.getSuspicion(), category.getHighlightColorInt());
        EntryType notLabeled = new EntryType(null, category.getSuspicion(), category.getHighlightColorInt());

        int wordsMatched = findRegexMatchInMemory(category.getCompiledRegex());

        if (wordsMatched != NO_MATCH) {
            List<DetectionEntry> entries =
                    extractEntriesFromMemory(wordsMatched, labeled, notLabeled);

            result.addAllEntries(entries);

            memory.clear();

            return true;
        }

        return false;
    }

    private boolean findExpressionsInMemory(List<Expression> expressions,
                                            EntryType labeledType, EntryType nonLabeledType) {

        for (Expression expression : expressions) {
            if (fullMatchesMemoryEnding(expression.getWordList())) {

                // The expression's word count equals the number of trailing memory words it
                // matched.
                int offset = expression.getWordList().size();

                List<DetectionEntry> entries =
                        extractEntriesFromMemory(offset, labeledType, nonLabeledType);

                result.addAllEntries(entries);

                memory.clear();

                return true;
            }
        }

        return false;
    }

    /**
     * Compares the expression word by word against the last memory words, ignoring case; with
     * memory [a, Big, Lie] and expression [big, lie], checking starts at index 1 and succeeds.
     */
    private boolean fullMatchesMemoryEnding(List<String> expression) {

        if (memory.size() < expression.size()) {
            return false;
        }

        int index = memory.size() - expression.size();

        for (String wordInExpression : expression) {
            MemoryElement memoryElement = memory.get(index);

            if (!memoryElement.word.equalsIgnoreCase(wordInExpression)) {
                return false;
            }

            index++;
        }

        return true;
    }

    // Only the first word of a match carries the label
    private List<DetectionEntry> extractEntriesFromMemory(int offset, EntryType labeledType, EntryType nonLabeledType) {

        List<DetectionEntry> entries = new ArrayList<>();

        // With five words in memory and offset 2, entries cover indices 3 and 4, and index 3 gets
        // the labeled type.
        int start = memory.size() - offset;

        for (int i = start; i < memory.size(); i++) {

            MemoryElement memoryElement = memory.get(i);

            if (i == start) {
                entries.add(new DetectionEntry(labeledType, memoryElement.bounds));
            } else {
                entries.add(new DetectionEntry(nonLabeledType, memoryElement.bounds));
            }
        }

        return entries;
    }

    // Grows the tested text backwards from the newest word; returns how many words matched
    private int findRegexMatchInMemory(Pattern regex) {

        if (regex == null) {
            Utils.logE("No precompiled regex, skipping this category!");
            return NO_MATCH;
        }

        StringBuilder memoryEnding = new StringBuilder();

        if (memory.isEmpty()) {
            return NO_MATCH;
        }

        int wordsChecked = 0;

        // For memory [this, is, fake] it tests "fake", then "is fake", then "this is fake",
        // returning 1, 2 or 3 at the first whole-string match, so the shortest matching ending
        // wins.
        for (int i = memory.size() - 1; i >= 0; i--) {

            if (memoryEnding.length() == 0) {
                memoryEnding.append(memory.get(i).word);
            } else {
                memoryEnding.insert(0, memory.get(i).word + " ");
            }

            wordsChecked++;

            Matcher matcher = regex.matcher(memoryEnding.toString());

            if (matcher.matches()) {
                return wordsChecked;
            }
        }

        return NO_MATCH;
    }

    /**
     * Drops pending words so matches cannot span blocks; entries already found stay in the result.
     */
    public void blockFinished() {
        memory.clear();
    }

    public void groupFinished() {

        // Posts the result even when it has no entries; the engine then stops touching that object
        // because a new one replaces it.
        EventBus.getDefault().post(result);

        result = new DetectionResult();
        memory.clear();
    }

    public void detectionFinished() { }

    /**
     * A cleaned word together with the on-screen rectangle it was read from.
     */
    static class MemoryElement {

        public String word;

        public Rect bounds;

        public MemoryElement(String word, Rect bounds) {
            this.word = word;
            this.bounds = bounds;
        }

        @Override
        public String toString() {
            return word;
        }
    }
}
