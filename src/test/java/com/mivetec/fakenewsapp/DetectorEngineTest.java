/*
 * Tests DetectorEngine on its own with the data from engine-data.json. Words are submitted one by
 * one with made-up bounds, and block and group ends are signalled in between. Results come back
 * through EventBus to the Posted subscriber. The tests check which words match, which entry
 * carries the category's label and colour, and when broken links are reported.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;

import com.mivetec.fakenewsapp.engine.BrokenLink;
import com.mivetec.fakenewsapp.engine.DetectionEntry;
import com.mivetec.fakenewsapp.engine.DetectionResult;
import com.mivetec.fakenewsapp.engine.DetectorEngine;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectorEngineTest {

    /** Collects what the engine and the settings post. */
    public static class Posted {
        final List<DetectionResult> results = new ArrayList<>();
        final List<BrokenLink> brokenLinks = new ArrayList<>();

        @Subscribe
        public void onResult(DetectionResult result) {
            results.add(result);
        }

        /**
         * Counts visibility and alignment updates together.
         */
        int updates;

        @Subscribe
        public void onBrokenLink(BrokenLink brokenLink) {
            brokenLinks.add(brokenLink);
        }

        @Subscribe
        public void onVisibilityUpdate(SummaryViewManager.VisibilityUpdate update) {
            updates++;
        }

        @Subscribe
        public void onAlignmentUpdate(SummaryViewManager.AlignmentUpdate update) {
            updates++;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Posted posted = new Posted();

    @Before
    public void setUp() throws Exception {
        TestUtil.useDetectionData("engine-data.json");
        EventBus.getDefault().register(posted);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(posted);
    }

    /** Submits the words, each in a box of its own, then ends the group; returns its entries. */
    private List<DetectionEntry> detect(DetectorEngine engine, String... words) {
        // The index counts null entries too, so a word after a block end keeps its position. In
        // "nem", "fogod", null, "elhinni" the last word spans x 300 to 390.
        for (int i = 0; i < words.length; i++) {
            // A null stands for the end of a block.
            if (words[i] == null) {
                engine.blockFinished();
            } else {
                engine.submitWord(words[i], new Rect(i * 100, 10, i * 100 + 90, 40));
            }
        }
        engine.groupFinished();
        List<DetectionEntry> entries = new ArrayList<>();
        // Takes the last posted result, so the engine must post it before groupFinished returns.
        posted.results.get(posted.results.size() - 1).forEach(entries::add);
        return entries;
    }

    @Test
    public void expressionMatchesIgnoringCaseAndLabelsItsFirstWordOnly() {
        List<DetectionEntry> entries = detect(new DetectorEngine(context), "Ma", "NEM", "fogod", "elhinni!");

        // "Ma" matches nothing, so the three entries are the expression words, and the first one
        // starts at x 100.
        assertEquals(3, entries.size());
        assertEquals("Kattintás", entries.get(0).getEntryType().getLabel());
        assertEquals(100, entries.get(0).getBounds().left);
        assertFalse(entries.get(1).getEntryType().isLabeled());
        assertFalse(entries.get(2).getEntryType().isLabeled());
        // Unlabeled entries still carry the category's highlight colour.
        assertEquals(0xFFFF9800, entries.get(2).getEntryType().getHighlightColor());
    }

    @Test
    public void regexTakesTheShortestMatchingEndingAndCategoriesGoInOrder() {
        DetectorEngine engine = new DetectorEngine(context);
        List<DetectionEntry> shortest = detect(engine, "a", "nagy", "titok");
        // Three words give a single labeled entry, so only the shortest matching ending is
        // highlighted.
        assertEquals(1, shortest.size());
        assertEquals("Konteó", shortest.get(0).getEntryType().getLabel());

        List<DetectionEntry> twoWords = detect(engine, "riadó", "van");
        // When the match spans two words, both words get entries and only the first is labeled.
        assertEquals(2, twoWords.size());
        assertEquals("Riasztó", twoWords.get(0).getEntryType().getLabel());
        assertFalse(twoWords.get(1).getEntryType().isLabeled());

        // also a Konteó regex match, but the expression category comes first
        assertEquals("Kattintás", detect(engine, "összeesküvés").get(0).getEntryType().getLabel());
    }

    @Test
    public void blockAndGroupEndsClearTheMemory() {
        DetectorEngine engine = new DetectorEngine(context);
        // A block end between "fogod" and "elhinni" breaks the expression, so nothing matches.
        assertTrue(detect(engine, "nem", "fogod", null, "elhinni").isEmpty());
        // Ends a group after two words, so the next group's "elhinni" has no earlier words to
        // complete.
        detect(engine, "nem", "fogod");
        assertTrue(detect(engine, "elhinni").isEmpty());
    }

    @Test
    public void switchedOffCategoryDoesNotMatch() {
        // commit stores the false value before the engine is created and used, which switches that
        // category off.
        context.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("Érzelem", false).commit();

        List<DetectionEntry> entries = detect(new DetectorEngine(context), "sokkoló", "vész");
        // Only the other category's match is left.
        assertEquals(1, entries.size());
        assertEquals("Riasztó", entries.get(0).getEntryType().getLabel());
    }

    @Test
    public void urlsArePingedOnlyWithTheBrokenLinkSetting() throws Exception {
        // The URL is checked in the background, so the test waits for the BrokenLink post. Its
        // word is at index 0 and so has left 0.
        detect(new DetectorEngine(context), "www.halott.invalid");
        TestUtil.waitUntil(() -> posted.brokenLinks.size() == 1);
        assertEquals(0, posted.brokenLinks.get(0).getBounds().left);

        context.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(SettingsActivity.SHOW_BROKEN_LINKS, false).commit();
        detect(new DetectorEngine(context), "www.halott.invalid");
        // With the setting off, half a second plus an idle main looper leaves time for a post that
        // must not come.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.brokenLinks.size());
    }
}
