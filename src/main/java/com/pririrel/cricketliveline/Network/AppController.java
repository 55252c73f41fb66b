/*
 * Provides the app's single Volley queue through a static instance that is set when the
 * Application is created. getInstance returns null before onCreate runs. The queue is created
 * lazily on the first addToRequestQueue call and reused after that.
 */
package com.pririrel.cricketliveline.Network;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: holds the one Volley queue that every request goes through.
 */
public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Synchronized so that two threads adding at the same time cannot each create a queue.
     */
    public synchronized <T> void addToRequestQueue(Request<T> req, String tag) {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        req.setTag(tag);
        mRequestQueue.add(req);
    }
}
