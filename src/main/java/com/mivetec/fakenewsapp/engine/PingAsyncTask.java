/*
 * Checks a detected URL with a Pinger off the main thread. When the check fails, it posts a
 * BrokenLink with the word's bounds on the EventBus.
 */
package com.mivetec.fakenewsapp.engine;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.mivetec.fakenewsapp.misc.Utils;
import com.potterhsu.Pinger;

import org.greenrobot.eventbus.EventBus;

public class PingAsyncTask extends AsyncTask<Context, Void, Boolean> {

    private static final int PING_TIMEOUT = 1000;

    private final String urlName;

    private final Rect bounds;

    public PingAsyncTask(String urlName, Rect bounds) {

        this.urlName = urlName;
        this.bounds = bounds;
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {

        Pinger pinger = new Pinger();

        try {
            // An interruption is reported as failure, so the URL is then treated as broken.
            return pinger.ping(urlName, PING_TIMEOUT);

        } catch (InterruptedException e) {
            Utils.logE("Pinging of URL " + urlName + " was interrupted!");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean pingSuccessful) {

        // Runs on the main thread after the background ping; a reachable URL posts nothing.
        if (!pingSuccessful) {

            Utils.log("Failed to ping URL " + urlName + ", highlighting!");

            BrokenLink brokenLink = new BrokenLink(bounds);
            EventBus.getDefault().post(brokenLink);
        }
    }
}
