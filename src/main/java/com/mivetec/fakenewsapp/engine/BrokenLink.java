/*
 * Marks the screen rectangle of a URL that failed a ping; PingAsyncTask posts instances on the
 * EventBus. The shared label and colour come from resources through initialize, and buildEntryType
 * pairs them with a fixed suspicion of 2.
 */
package com.mivetec.fakenewsapp.engine;

import android.content.Context;
import android.graphics.Rect;

import com.mivetec.fakenewsapp.R;

public class BrokenLink {

    private final Rect bounds;

    private static String BROKEN_LINK_LABEL;

    private static int BROKEN_LINK_COLOR;

    private static final int BROKEN_LINK_SUSPICION = 2;

    public BrokenLink(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Must run before buildEntryType; otherwise the type gets a null label, which counts as
     * unlabeled, and colour 0.
     */
    public static void initialize(Context context) {
        BROKEN_LINK_LABEL = context.getString(R.string.broken_link_label);

        BROKEN_LINK_COLOR = context.getColor(R.color.broken_link_highlight_color);
    }

    public static EntryType buildEntryType() {
        return new EntryType(BROKEN_LINK_LABEL, BROKEN_LINK_SUSPICION, BROKEN_LINK_COLOR);
    }
}
