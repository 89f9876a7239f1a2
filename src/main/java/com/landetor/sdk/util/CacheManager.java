/*
 * Keeps downloaded bitmaps in a static map keyed by URL. Download fetches through BitmapURLTask
 * and caches on success, GetBitmap reads the cache, and Resize replaces an entry with a half-size
 * copy. LandeTor relies on the two ad images being here once onAdLoaded fires.
 */
package com.landetor.sdk.util;

import android.graphics.Bitmap;

import com.landetor.plugin.events.listeners.EventListenerT1;
import com.landetor.plugin.net.BitmapURLTask;

import java.util.HashMap;

/**
 * Bitmaps downloaded for ads, by URL.
 */
public class CacheManager {
    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static Bitmap GetBitmap(String url) {
        return cache.get(url);
    }

    /**
     * Downloads url into the cache; onDone gets the bitmap, or null when it did not download.
     */
    public static void Download(final String url, final EventListenerT1<Bitmap> onDone) {
        new BitmapURLTask(new EventListenerT1<Bitmap>() {
            @Override
            public void doAction(Bitmap bitmap) {
                // A failed download leaves any earlier entry for the URL in place, while onDone
                // still gets null.
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
                onDone.doAction(bitmap);
            }
        }).execute(url);
    }

    /**
     * Halves a cached bitmap, to save memory.
     */
    public static void Resize(String url) {
        Bitmap bitmap = cache.get(url);
        // Both sides must exceed 1 because halving by integer division must leave at least 1
        // pixel; 3 by 5 becomes 1 by 2.
        if (bitmap != null && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            cache.put(url, Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true));
        }
    }
}
