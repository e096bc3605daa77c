/*
 * Process-wide holder of shared network and analytics objects, created by Android before any
 * activity. onCreate stores the instance in a static field that getInstance returns, and through
 * it other classes reach the single request queue, the image loader built on that queue and the
 * tracker map; each of these is created lazily on first request.
 */
package com.lordeza.objet;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lordeza.lilas.R;

import java.util.HashMap;

/**
 * The application named in the manifest: one Volley queue, one image loader and the analytics
 * trackers for the whole process.
 */
public class AppController extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null, so no caller may use it before the
        // application has been created.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Bitmaps stay in memory only, the last 20 loaded.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // With no sizeOf override each entry counts as 1, so the limit is 20 bitmaps
                // whatever their pixel size; the least recently used one is dropped first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Synchronized so two threads asking at once get the same tracker; one Tracker is created per
     * TrackerName on first use and reused after that.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}
