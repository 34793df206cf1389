/*
 * Builds the app's Retrofit client lazily on first use and hands the same instance to every later
 * caller.
 */
package com.mivetec.fakenewsapp.api;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mivetec.fakenewsapp.R;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Holds the one Retrofit instance of the app. Its base URL is the api_base_url setting.
 */
public abstract class RetrofitManager {

    private static Retrofit retrofit;

    /**
     * Synchronized so that two first calls can't build two clients. Only the first call's context
     * is read, and later contexts are ignored.
     */
    public static synchronized Retrofit getRetrofit(Context context) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.api_base_url))
                    .addConverterFactory(MoshiConverterFactory.create())
                    // callbacks run on the main thread, where they update views
                    .callbackExecutor(ContextCompat.getMainExecutor(context.getApplicationContext()))
                    .build();
        }
        return retrofit;
    }
}
