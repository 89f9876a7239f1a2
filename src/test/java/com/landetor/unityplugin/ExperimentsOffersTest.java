/*
 * Tests experiments and special offers delivered through LandeTorProxy. Experiments in
 * server.experiments are offered to Unity through Internal_CanStartExperiment and become current
 * only after Unity's answer arrives via receiveResult. A current experiment survives
 * re-initialization, and it ends with Internal_OnExperimentEnded once the server stops listing it.
 * Offers carry activatedAt and finishedAt times on the server's clock, which is set far ahead of
 * the device clock. Main-looper timers then move offers between the appeared and disappeared
 * events. The push test checks that the delivery event sent to Unity names the product of the
 * offer whose camp matches.
 */
package com.landetor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.landetor.PluginTestCase;
import com.landetor.sdk.LandeTor;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ExperimentsOffersTest extends PluginTestCase {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000;

    private static JSONObject experiment(String id) throws Exception {
        return new JSONObject().put("id", id).put("key", "key-" + id).put("groupKey", "b").put("signature", "sig");
    }

    /** An offer by the server's clock, which runs ten days ahead of this machine's. */
    private JSONObject offer(String camp, long fromHours, long toHours) throws Exception {
        // 240 hours is ten days. Timing an offer by the device clock would therefore put every
        // offer far in the future, and the appear/disappear checks would fail.
        server.clockOffset = 240 * HOUR;
        // Times are relative to the server's "now". For example, from -1 to 1 means the offer
        // started an hour ago and ends in an hour.
        long now = System.currentTimeMillis() + server.clockOffset;
        return new JSONObject().put("camp", camp).put("product", "product-" + camp).put("countFactor", 2)
                .put("priceFactor", 0.5).put("activatedAt", now + fromHours * HOUR).put("finishedAt", now + toHours * HOUR)
                .put("payload", "p").put("redeemable", true).put("custom", new JSONObject().put("color", "gold"));
    }

    @Test
    public void experimentStartsOnUnitysLaterYesAndIsKeptAcrossLaunches() throws Exception {
        server.experiments.put(experiment("e1")).put(experiment("e2"));
        LandeTorProxy proxy = initializeSdk();
        assertTrue(heard("Internal_CanStartExperiment").get(0).contains("\"id\":\"e1\""));
        // Until Unity answers, there is no current experiment and the proxy returns an empty
        // string.
        assertEquals("", proxy.GetCurrentExperiment());

        // Only the first listed experiment, e1, was offered, and the "true" answer makes it
        // current.
        proxy.receiveResult("true");
        assertTrue(proxy.GetCurrentExperiment().contains("\"id\":\"e1\""));

        // Initialization is called again without waiting. The current experiment is readable both
        // before and after this new init completes, and Unity is not asked a second time.
        LandeTorProxy.initialize("game-1", "google", "", "LandeTorListener", "2.0", false, false);
        assertTrue(proxy.GetCurrentExperiment().contains("\"id\":\"e1\""));
        await(LandeTor::IsSdkInitalized);
        assertEquals(1, heard("Internal_CanStartExperiment").size());
        assertTrue(proxy.GetCurrentExperiment().contains("\"id\":\"e1\""));
    }

    @Test
    public void experimentBranches() throws Exception {
        server.experiments.put(experiment("e1"));
        LandeTorProxy proxy = LandeTorProxy.instance();
        LandeTorProxy.initialize("game-1", "google", "", "LandeTorListener", "2.0", false, false);
        // The delay is turned off before init completes. The test expects e1 not to become
        // current, and the later call with true does not change that.
        LandeTor.getInstance().setCanExperimentStartDelay(false);
        await(LandeTor::IsSdkInitalized);
        LandeTor.getInstance().setDelayedExperimentStartAnswer(true);
        assertEquals("refused", "", proxy.GetCurrentExperiment());

        initializeSdk();
        // A "false" answer followed by "true" leaves no experiment, so only the first answer
        // counts.
        proxy.receiveResult("false");
        proxy.receiveResult("true");
        assertEquals("delayed no", "", proxy.GetCurrentExperiment());

        LandeTorProxy.initialize("game-1", "google", "", "LandeTorListener", "2.0", false, false);
        // An answer given before the new init completes still starts e1.
        proxy.receiveResult("true");
        await(LandeTor::IsSdkInitalized);
        assertTrue("allowed at once", proxy.GetCurrentExperiment().contains("\"id\":\"e1\""));

        // Replacing the server list ends e1 and offers e2, and the current experiment is cleared.
        server.experiments = new JSONArray().put(experiment("e2"));
        initializeSdk();
        assertTrue(heard("Internal_OnExperimentEnded").get(0).contains("\"id\":\"e1\""));
        assertEquals("", proxy.GetCurrentExperiment());
        assertTrue(heard("Internal_CanStartExperiment").get(3).contains("\"id\":\"e2\""));
    }

    @Test
    public void offersAppearAndDisappearByTheServersClock() throws Exception {
        // Three offers: "active" runs from -1h to +1h, "future" from +1h to +2h, and "over" ended
        // an hour ago, so "over" produces no event.
        server.offers.put(offer("active", -1, 1)).put(offer("future", 1, 2)).put(offer("over", -2, -1));
        initializeSdk();
        assertEquals(1, heard("Internal_OnSpecialOfferAppeared").size());
        JSONObject active = new JSONObject(heard("Internal_OnSpecialOfferAppeared").get(0));
        assertEquals("product-active", active.getString("product"));
        assertEquals(0.5, active.getDouble("priceFactor"), 0);
        assertEquals("gold", active.getJSONObject("custom").getString("color"));
        assertEquals(1, heard("Internal_OnFutureSpecialOfferAppeared").size());
        assertEquals("product-future", new JSONObject(heard("Internal_OnFutureSpecialOfferAppeared").get(0)).getString("product"));

        // After 61 minutes, the +1h boundary has passed: "future" appears and "active" disappears.
        // Disappearances carry only the product name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("product-future", new JSONObject(heard("Internal_OnSpecialOfferAppeared").get(1)).getString("product"));
        assertEquals("product-active", heard("Internal_OnSpecialOfferDisappeared").get(0));

        // After 121 minutes in total, "future" reaches its +2h end and disappears. Each offer ends
        // with exactly one appear and one disappear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        assertEquals("product-future", heard("Internal_OnSpecialOfferDisappeared").get(1));
        assertEquals(2, heard("Internal_OnSpecialOfferAppeared").size());
        assertEquals(2, heard("Internal_OnSpecialOfferDisappeared").size());
    }

    @Test
    public void pushDeliveredCarriesItsOffer() throws Exception {
        server.offers.put(offer("camp-5", -1, 1));
        // The game is launched with push extras. On init, Internal_OnPushDelivered repeats camp,
        // title and message and adds offerProduct from the matching camp's offer.
        startGame(new Intent(app, UnityPlayerActivity.class).putExtra("camp", "camp-5").putExtra("title", "Sale").putExtra("message", "Now"));
        initializeSdk();
        JSONObject delivered = new JSONObject(heard("Internal_OnPushDelivered").get(0));
        assertEquals("camp-5", delivered.getString("camp"));
        assertEquals("Sale", delivered.getString("title"));
        assertEquals("Now", delivered.getString("message"));
        assertEquals("product-camp-5", delivered.getString("offerProduct"));

        startGame(new Intent(app, UnityPlayerActivity.class).putExtra("camp", "camp-6"));
        initializeSdk();
        // camp-6 has no offer, so offerProduct is an empty string rather than absent.
        assertEquals("", new JSONObject(heard("Internal_OnPushDelivered").get(1)).getString("offerProduct"));
    }
}
