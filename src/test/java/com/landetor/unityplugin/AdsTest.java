/*
 * Tests the ad path of LandeTorProxy. loadAd fetches the ad JSON from server.ad and downloads both
 * images into CacheManager; Unity then gets Internal_OnAdLoaded, or Internal_OnAdLoadFailed if the
 * ad or either image is missing. showAd consumes the loaded ad, starts BasePromoActivity with the
 * ad fields as extras, and reports a "shown" adEvent. On the promo screen, the close button tells
 * Unity and the image opens the ad URL. Tests that show an ad must call loaded() first, which
 * configures the server before initializing and waits for the load to finish.
 */
package com.landetor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.landetor.PluginTestCase;
import com.landetor.sdk.BasePromoActivity;
import com.landetor.sdk.R;
import com.landetor.sdk.util.CacheManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdsTest extends PluginTestCase {

    /**
     * The landscape URL is a parameter so a test can point it at an image the server does not
     * have.
     */
    private JSONObject ad(String landscapeImage) throws Exception {
        return new JSONObject().put("camp", "camp-1").put("title", "Big sale").put("message", "Gems at half price")
                .put("url", "market://details?id=com.obvavo.dx")
                .put("portrait_image", server.imageUrl("portrait.png")).put("landscape_image", landscapeImage);
    }

    /**
     * server.ad is set before initializeSdk and loadAd so the fetch finds an ad. The method
     * returns only after Unity has heard that the load succeeded.
     */
    private LandeTorProxy loaded() throws Exception {
        server.ad = ad(server.imageUrl("landscape.png"));
        LandeTorProxy proxy = initializeSdk();
        proxy.loadAd();
        await(() -> !heard("Internal_OnAdLoaded").isEmpty());
        return proxy;
    }

    /**
     * Checks only the first adEvent with the given action. If that event's camp is not camp-1, the
     * result is false even when a later matching event has the right camp.
     */
    private boolean reported(String action) {
        for (JSONObject body : server.bodies("sdk.event")) {
            if (body.optString("event").equals("adEvent") && body.optString("action").equals(action)) {
                return body.optString("camp").equals("camp-1");
            }
        }
        return false;
    }

    /**
     * Assumes the interstitial view holds a BitmapDrawable and returns its bitmap, so tests can
     * compare it by identity with the cached one.
     */
    private static Bitmap shownImage(BasePromoActivity screen) {
        ImageView image = screen.findViewById(R.id.gow_interstitial_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void loadDownloadsBothImages() throws Exception {
        LandeTorProxy proxy = loaded();
        assertTrue(proxy.isAdLoaded());
        // The cache is keyed by image URL, so both URLs resolve after a successful load.
        assertNotNull(CacheManager.GetBitmap(server.imageUrl("portrait.png")));
        assertNotNull(CacheManager.GetBitmap(server.imageUrl("landscape.png")));
    }

    @Test
    public void loadFailsWithoutAnAdOrItsImage() throws Exception {
        // No server.ad is set here, so the first load fails. The second load fails only because
        // the landscape image is missing, which shows that one absent image is enough to fail the
        // whole load.
        LandeTorProxy proxy = initializeSdk();
        proxy.loadAd();
        await(() -> heard("Internal_OnAdLoadFailed").size() == 1);

        server.ad = ad(server.url() + "/missing.png");
        proxy.loadAd();
        await(() -> heard("Internal_OnAdLoadFailed").size() == 2);
        assertFalse(proxy.isAdLoaded());
        assertTrue(heard("Internal_OnAdLoaded").isEmpty());
    }

    @Test
    public void showOpensThePromoScreenAndCloseReachesUnity() throws Exception {
        LandeTorProxy proxy = loaded();
        // Showing clears the loaded state at once, before the promo screen even starts.
        proxy.showAd();
        assertFalse(proxy.isAdLoaded());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(BasePromoActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Big sale", shown.getStringExtra("title"));
        await(() -> reported("shown"));

        BasePromoActivity screen = Robolectric.buildActivity(BasePromoActivity.class, shown).setup().get();
        // assertSame proves the screen reuses the cached portrait bitmap rather than decoding the
        // image again.
        assertSame(CacheManager.GetBitmap(server.imageUrl("portrait.png")), shownImage(screen));
        screen.findViewById(R.id.gow_close_button).performClick();
        assertEquals(1, heard("Internal_OnAdClosed").size());
        // Closing sends exactly one Internal_OnAdClosed and finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clickReportsAndOpensTheUrl() throws Exception {
        loaded().showAd();
        BasePromoActivity screen = Robolectric.buildActivity(BasePromoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Clicking the image starts an ACTION_VIEW intent for the ad URL and reports a "clicked"
        // adEvent.
        screen.findViewById(R.id.gow_interstitial_image).performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.obvavo.dx", opened.getDataString());
        await(() -> reported("clicked"));
    }

    @Test
    public void branches() throws Exception {
        LandeTorProxy proxy = loaded();
        // The portrait URL was never cached, so the screen falls back to the cached landscape
        // bitmap.
        Intent portraitMissing = new Intent(app, BasePromoActivity.class)
                .putExtra("portrait_image", server.imageUrl("gone.png"))
                .putExtra("landscape_image", server.imageUrl("landscape.png"));
        BasePromoActivity screen = Robolectric.buildActivity(BasePromoActivity.class, portraitMissing).setup().get();
        assertSame(CacheManager.GetBitmap(server.imageUrl("landscape.png")), shownImage(screen));

        // A second showAd without a new load starts nothing.
        proxy.showAd();
        shadowOf(app).getNextStartedActivity();
        proxy.showAd();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
