/*
 * Runs DetectionData.downloadDetectionData against a local ApiServer from TestUtil and counts the
 * success and failure callbacks. Each test resets the static detection data, varies the served
 * JSON or whether the server accepts the app, and checks what data ends up installed.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivetec.fakenewsapp.api.Category;
import com.mivetec.fakenewsapp.misc.DetectionData;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DetectionDataTest {

    /**
     * The first category has a highlight colour that is not a hex colour string and a regex with
     * an unclosed group. The second has a valid colour and regex.
     */
    private static final String CATEGORIES = "\"categories\": ["
            + "{\"id\": 7, \"name\": \"Rossz\", \"highlightColor\": \"kék\", \"suspicion\": 10, \"label\": \"R\", \"regex\": \"(nyitott\"},"
            + "{\"id\": 8, \"name\": \"Jó\", \"highlightColor\": \"#00FF00\", \"suspicion\": 10, \"label\": \"J\", \"regex\": \"jó\"}]";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Atomic counters keep the counts visible to the waitUntil conditions whichever thread runs
     * the callbacks.
     */
    private final AtomicInteger succeeded = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetDetectionData();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void download() {
        DetectionData.downloadDetectionData(context, () -> {
            assertTrue(DetectionData.isDataDownloaded()); // ready when the caller is told
            succeeded.incrementAndGet();
        }, failed::incrementAndGet);
    }

    @Test
    public void refusedCategoriesInstallOfflineData() throws Exception {
        // The server is started so that it refuses the app's requests. The download reports one
        // failure yet still leaves offline categories, marked by the [OFLN] name prefix.
        server = TestUtil.startApiServer("{" + CATEGORIES + ", \"expressions\": []}", "not the app's password");
        download();
        TestUtil.waitUntil(() -> failed.get() == 1);

        assertTrue(DetectionData.isDataDownloaded());
        assertTrue(DetectionData.getCategories().get(0).getName().startsWith("[OFLN]"));
        assertEquals(0, succeeded.get());
    }

    @Test
    public void failedExpressionsInstallOfflineData() throws Exception {
        // The body has no expressions array, and this must end in the failure callback with
        // offline data installed as well.
        server = TestUtil.startApiServer("{" + CATEGORIES + "}", null);
        download();
        TestUtil.waitUntil(() -> failed.get() == 1);

        assertTrue(DetectionData.isDataDownloaded());
        assertTrue(DetectionData.getCategories().get(0).getName().startsWith("[OFLN]"));
    }

    @Test
    public void downloadDuringDownloadIsIgnored() throws Exception {
        server = TestUtil.startApiServer("{" + CATEGORIES + ", \"expressions\": []}", null);
        // The second call comes while the first is still running. Right after both calls the data
        // is not ready yet, because the download is asynchronous.
        download();
        download();
        assertFalse(DetectionData.isDataDownloaded());
        TestUtil.waitUntil(() -> succeeded.get() == 1);

        // Waits past the first success so that a second download, had one started, would have had
        // time to report.
        Thread.sleep(300);
        TestUtil.waitUntil(DetectionData::isDataDownloaded);
        assertEquals(1, succeeded.get());
        assertEquals(0, failed.get());
    }

    @Test
    public void unparsableColourFallsBackAndBadRegexIsKeptWithoutPattern() throws Exception {
        server = TestUtil.startApiServer("{" + CATEGORIES + ", \"expressions\": [{\"words\": \"a b\", \"categoryId\": 8}]}", null);
        download();
        TestUtil.waitUntil(DetectionData::isDataDownloaded);

        Category bad = DetectionData.getCategories().get(0);
        Category good = DetectionData.getCategories().get(1);
        // The unparsable colour falls back to the app's suspicious highlight colour, and the bad
        // regex leaves no compiled pattern, yet the category stays in the list.
        assertEquals(context.getColor(R.color.suspicous_highlight_color), bad.getHighlightColorInt());
        assertNull(bad.getCompiledRegex());
        // The six-digit form gets a full alpha byte, so #00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, good.getHighlightColorInt());
        assertNotNull(good.getCompiledRegex());
        // The words "a b" are split into two entries of the word list.
        assertEquals(2, DetectionData.getExpressionsForCategory(8).get(0).getWordList().size());
    }
}
