/*
 * Robolectric tests for the overlay that draws cards over detected words and a summary card with a
 * suspicion percentage. A real DetectorEngine is loaded from a fixed JSON data set and fed words
 * with screen rectangles; each groupFinished call completes one screenful. The overlay gets the
 * results and redraws its views inside a root view added to the window manager. The summary always
 * sits at child index 0 of that root, and word or broken-link cards follow it. Settings reach the
 * overlay through shared preferences plus EventBus update events, and a stop intent tears
 * everything down.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivetec.fakenewsapp.engine.BrokenLink;
import com.mivetec.fakenewsapp.engine.DetectorEngine;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 opens the app's private preferences file, the same one the settings screen writes.
     */
    private final SharedPreferences preferences = application.getSharedPreferences(MainActivity.APP_PREFERENCES_NAME, 0);
    private ActivityController<OverlayActivity> overlay;
    private ViewGroup root;
    private View summary;
    private DetectorEngine engine;

    @Before
    public void setUp() throws Exception {
        TestUtil.useDetectionData("engine-data.json");
        BrokenLink.initialize(application);
        // The static flag is set before the activity is built so that cards are drawn from the
        // first result; one test turns it off to check the paused path.
        OverlayActivity.isProcessing = true;
        overlay = Robolectric.buildActivity(OverlayActivity.class, OverlayActivity.getStartIntent(application)).setup();
        // The overlay's single window view is the root, and its first child is the summary card.
        root = (ViewGroup) windowViews().get(0);
        summary = root.getChildAt(0);
        engine = new DetectorEngine(application);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(application.getSystemService(WindowManager.class))).getViews();
    }

    /** One screenful: the words in a row, 100 px apart. */
    private void show(String... words) {
        for (int i = 0; i < words.length; i++) {
            engine.submitWord(words[i], new Rect(10 + i * 100, 50, 90 + i * 100, 80));
        }
        engine.groupFinished();
    }

    private String percentage() {
        return ((TextView) summary.findViewById(R.id.percentageTextView)).getText().toString();
    }

    private void assertSummary(String percentage, int text, int colour) {
        assertEquals(percentage, percentage());
        assertEquals(application.getString(text), ((TextView) summary.findViewById(R.id.summaryLabel)).getText().toString());
        // The summary's background is a GradientDrawable, and its fill colour is compared with the
        // colour resource for each band.
        assertEquals(application.getColor(colour), ((GradientDrawable) summary.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void eachResultReplacesTheCardsWithLabeledAndPlainOnesAtTheWords() {
        // The first screenful only shows that a later result replaces earlier cards: four children
        // remain, the summary plus three cards, and nothing is kept from this one.
        show("sokk");
        show("x", "nem", "fogod", "elhinni");

        assertEquals(4, root.getChildCount());
        // The labeled card sits on "nem", the second word, at left 110 and top 50, with its
        // highlighter 80 px wide, the word's width.
        View labeled = root.getChildAt(1);
        assertEquals("Kattintás", ((TextView) labeled.findViewById(R.id.label)).getText().toString());
        assertEquals(110, ((RelativeLayout.LayoutParams) labeled.getLayoutParams()).leftMargin);
        assertEquals(50, ((RelativeLayout.LayoutParams) labeled.getLayoutParams()).topMargin);
        assertEquals(80, labeled.findViewById(R.id.highlighter).getLayoutParams().width);
        // The expression's last word, "elhinni", gets an unlabeled card at left 310 (10 + 3·100)
        // with a plain colour background.
        View plain = root.getChildAt(3);
        assertEquals(0xFFFF9800, ((android.graphics.drawable.ColorDrawable) plain.getBackground()).getColor());
        assertEquals(310, ((RelativeLayout.LayoutParams) plain.getLayoutParams()).leftMargin);
    }

    @Test
    public void summaryBandsWeightAndCap() {
        show("összeesküvés");
        assertSummary("5%", R.string.summary_good, R.color.summary_good);
        show("sokk");
        assertSummary("6%", R.string.summary_suspicious, R.color.summary_suspicious);
        show("titok");
        assertSummary("50%", R.string.summary_suspicious, R.color.summary_suspicious);
        show("vész");
        assertSummary("51%", R.string.summary_very_suspicious, R.color.summary_very_suspicious);
        show("nem", "fogod", "elhinni");
        assertEquals("18%", percentage());
        show("vész", "vész");
        // Two matches for the same word read 90%, not 102%, so separate matches do not simply add
        // up.
        assertEquals("90%", percentage());
    }

    @Test
    public void summaryFollowsTheVisibilityAndAlignmentSettings() {
        // An empty screenful hides the summary while the always-show setting is off.
        show();
        assertEquals(View.GONE, summary.getVisibility());
        show("sokk");
        assertEquals(View.VISIBLE, summary.getVisibility());

        preferences.edit().putBoolean(SettingsActivity.SHOW_SUMMARY_VIEW, false).commit();
        // A preference change alone does nothing until the matching update event is posted; only
        // then does the overlay read the settings again.
        EventBus.getDefault().post(new SummaryViewManager.VisibilityUpdate());
        assertEquals(View.GONE, summary.getVisibility());
        preferences.edit().putBoolean(SettingsActivity.SHOW_SUMMARY_VIEW, true).putBoolean(SettingsActivity.ALWAYS_SHOW_SUMMARY_VIEW, true).commit();
        // With always-show on, even an empty screenful keeps the summary visible.
        show();
        assertEquals(View.VISIBLE, summary.getVisibility());

        preferences.edit().putString(SettingsActivity.SUMMARY_VIEW_ALIGNMENT, application.getString(R.string.align_bottom_left)).commit();
        EventBus.getDefault().post(new SummaryViewManager.AlignmentUpdate());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) summary.getLayoutParams();
        assertNotEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(application.getResources().getDimensionPixelSize(R.dimen.margin), params.leftMargin);
        // Switching to bottom-left adds a bottom rule and a left margin taken from the margin
        // dimension. It also clears the top rule, so the old alignment does not remain alongside
        // the new one.
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
    }

    @Test
    public void pausedOverlayDrawsNoCardsButStillCounts() {
        // The engine still runs while processing is off: no card is drawn for the word or the
        // broken link, but the summary still shows the same 51% as when drawing is on.
        OverlayActivity.isProcessing = false;
        show("vész");
        EventBus.getDefault().post(new BrokenLink(new Rect(0, 0, 10, 10)));

        assertEquals(1, root.getChildCount());
        assertEquals("51%", percentage());
    }

    @Test
    public void brokenLinkCardShowsForAnIntervalAndStopRemovesEverything() {
        EventBus.getDefault().post(new BrokenLink(new Rect(20, 30, 120, 60)));
        // A broken-link event adds one labeled card next to the summary, and the wait then shows
        // it goes away by itself after a while.
        assertEquals(2, root.getChildCount());
        assertEquals(application.getString(R.string.broken_link_label), ((TextView) root.getChildAt(1).findViewById(R.id.label)).getText().toString());
        TestUtil.waitUntil(() -> root.getChildCount() == 1);

        // The stop intent goes through newIntent to the running instance and makes it finish.
        // Destroying it then removes the root from the window manager, empties the root and
        // unregisters the overlay from EventBus.
        overlay.newIntent(OverlayActivity.getStopIntent(application));
        assertTrue(overlay.get().isFinishing());
        overlay.pause().stop().destroy();
        assertTrue(windowViews().isEmpty());
        assertEquals(0, root.getChildCount());
        assertFalse(EventBus.getDefault().isRegistered(overlay.get()));
    }
}
