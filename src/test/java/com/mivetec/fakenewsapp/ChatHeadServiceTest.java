/*
 * Checks under Robolectric that creating ChatHeadService adds exactly one window. It also checks
 * that taps on that window toggle OverlayActivity.isProcessing and fade it, and that destroying
 * the service removes the window.
 */
package com.mivetec.fakenewsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    @Test
    public void headOverOtherAppsPausesAndResumesTheCardsAndGoesWithTheService() {
        ServiceController<ChatHeadService> service = Robolectric.buildService(ChatHeadService.class).create();
        // The shadow window manager records views added through addView, so the head is the only
        // view listed.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(WindowManager.class));
        List<View> windows = windowManager.getViews();
        assertEquals(1, windows.size());
        View head = windows.get(0);

        head.performClick();
        // onCreate set the flag to true, so one tap turns it off.
        assertFalse(OverlayActivity.isProcessing);
        assertTrue(head.getAlpha() < 1f);
        head.performClick();
        assertTrue(OverlayActivity.isProcessing);

        service.destroy();
        assertTrue(windowManager.getViews().isEmpty());
    }
}
