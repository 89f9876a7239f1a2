/*
 * Holds one SDK session in a static instance created by Init. Every request goes through post,
 * which adds the session's common fields and hands the request to HTTP. Answers to sdk.init and
 * sdk.ad come back through OnResponse. The init answer sets the server time offset, properties,
 * experiments and special offers, and the LandeTorListener is told of each. The ad answer has both
 * ad images downloaded before the ad counts as loaded. The static analytics methods send sdk.event
 * through event and do nothing before Init. SetAndroidProjectID must precede Init to reach the
 * sdk.init request, and ShowAd works only after onAdLoaded.
 */
package com.landetor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landetor.plugin.data.GOWUserIdStorage;
import com.landetor.sdk.broadcast.GOWBroadcast;
import com.landetor.sdk.util.CacheManager;
import com.landetor.sdk.util.net.HTTP;
import com.landetor.sdk.util.net.HTTPAsyncTask;
import com.landetor.sdk.util.net.HTTPListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK. Each call is a POST of a JSON object to {server}/{command}, answered by a JSON object;
 * answers are handled on the main thread.
 */
public class LandeTor implements HTTPListener {
    private static final String TAG = "LandeTor";
    private static final String PREFS_NAME = "landetor_sdk";
    private static final String CURRENT_EXPERIMENT_KEY = "currentExperiment";
    /**
     * Keys copied from the ad answer into the promo activity's intent; a key missing from the
     * answer is passed as an empty string, since optString is used.
     */
    private static final String[] AD_EXTRAS = {"camp", "title", "message", "url", "portrait_image", "landscape_image"};

    public static String platform = "android";
    public static String VERSION = "1.0";
    /**
     * Read on every post, so a new value applies to all later requests.
     */
    public static String server = "https://api.landetor.com";

    /**
     * Init replaces this each time; an answer to an earlier session's request still goes to the
     * object that sent it.
     */
    private static LandeTor instance = null;
    /**
     * Static and read at each post, so it reaches sdk.init only if it is set before Init.
     */
    private static String androidProjectID = null;

    private final Activity activity;
    private final String gameID;
    private final String store;
    private final LandeTorListener listener;
    private final boolean nonPersonal;
    private final HTTP http = new HTTP();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Null until the GOWUserIdStorage callback supplies an id; while null, post's put leaves
     * "user" out of the request.
     */
    private String user = null;

    private boolean initialized = false;
    /**
     * Server clock minus device clock in milliseconds, added to the device clock by GetServerTime.
     */
    private long serverTimeDelta = 0;
    private JSONObject properties = null;
    private final List<SpecialOffer> offers = new ArrayList<SpecialOffer>();

    private JSONObject ad = null;
    /**
     * True from a complete ad load until the next ShowAd.
     */
    private boolean adLoaded = false;

    private Experiment currentExperiment = null;
    private Experiment delayedExperiment = null;
    /**
     * When true, an experiment refused by CanStartExperiment is kept in delayedExperiment to wait
     * for a later answer.
     */
    private boolean canExperimentStartDelay = false;

    private LandeTor(Activity activity, String gameID, String store, LandeTorListener listener, boolean nonPersonal) {
        this.activity = activity;
        this.gameID = gameID;
        this.store = store;
        this.listener = listener;
        this.nonPersonal = nonPersonal;
        prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // The lambda stores whatever id the storage reports, so requests sent before it runs carry
        // no user.
        GOWUserIdStorage.getUserId(id -> user = id);
        // The saved experiment is restored so updateExperiments can tell whether it is still
        // running; a saved value that fails to parse is logged, leaving no current experiment.
        String stored = prefs.getString(CURRENT_EXPERIMENT_KEY, null);
        if (stored != null) {
            try {
                currentExperiment = new Experiment(new JSONObject(stored));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void Init(Activity activity, String gameID, String store, LandeTorListener listener, boolean nonPersonal) {
        L.i(TAG, "Init " + gameID + " " + store);
        // initialized stays false until the sdk.init answer is handled, whether that answer
        // succeeds or fails.
        instance = new LandeTor(activity, gameID, store, listener, nonPersonal);
        instance.post("sdk.init", new JSONObject(), instance);
    }

    public static LandeTor getInstance() {
        return instance;
    }

    public static boolean IsSdkInitalized() {
        // True after any init answer, including a failed one; onConnected tells the two apart.
        return instance != null && instance.initialized;
    }

    public static void SetAndroidProjectID(String id) {
        androidProjectID = id;
    }

    /**
     * Changes the caller's params in place. The common fields are put after the caller's keys, so
     * they replace any key of the same name, and a null projectId or user removes that key.
     */
    private void post(String command, JSONObject params, HTTPListener responseListener) {
        try {
            params.put("game", gameID);
            params.put("store", store);
            params.put("platform", platform);
            params.put("version", VERSION);
            params.put("nonPersonal", nonPersonal);
            params.put("projectId", androidProjectID);
            params.put("user", user);
            L.d(TAG, "post " + command + " " + params);
            http.Post(server, command, params, responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one sdk.event: its name, then the call's arguments as name, value pairs. Before Init it
     * does nothing.
     */
    private static void event(String name, HTTPListener responseListener, Object... args) {
        // Called before Init, the event is logged and dropped, so nothing is queued for later.
        if (instance == null) {
            L.i(TAG, name + ": the SDK is not initialised");
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("event", name);
            // args must alternate name and value: ("camp", "c1", "action", "shown") gives
            // {"event":"adEvent","camp":"c1","action":"shown"} plus post's common fields.
            for (int i = 0; i < args.length; i += 2) {
                params.put((String) args[i], args[i + 1]);
            }
            instance.post("sdk.event", params, responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer as JSON, or null when none came back or it does not parse.
     */
    private static JSONObject answer(boolean error, String data) {
        if (error) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void OnResponse(HTTPAsyncTask task, boolean error, String data) {
        // Both a failed request and an unparsable body give null, which the handlers treat alike.
        JSONObject answer = answer(error, data);
        // Only sdk.init and sdk.ad name this object as their listener; sdk.event answers go to the
        // listener passed to event, or nowhere.
        if (task.getCommand().equals("sdk.init")) {
            onInitAnswer(answer);
        } else if (task.getCommand().equals("sdk.ad")) {
            onAdAnswer(answer);
        }
    }

    private void onInitAnswer(JSONObject answer) {
        if (answer != null) {
            // Example: server time 1 000 500 against device time 1 000 000 gives a delta of 500;
            // without "time" the default makes the delta about 0.
            serverTimeDelta = answer.optLong("time", System.currentTimeMillis()) - System.currentTimeMillis();
            properties = answer.optJSONObject("properties");
        }
        // Set even when the answer is missing, so callers waiting on IsSdkInitalized stop waiting.
        initialized = true;
        listener.onInitialized();
        listener.onConnected(answer != null);
        // The broadcast goes out after the listener has been told.
        GOWBroadcast.BroadcastSDKInitFinish(activity);

        // On a failed init, experiments and offers are left as they were, including a current
        // experiment restored from preferences.
        if (answer != null) {
            updateExperiments(answer.optJSONArray("experiments"));
            updateOffers(answer.optJSONArray("offers"));
        }

        // A push that opens the game carries camp, title and message as extras of the launch
        // intent.
        String camp = activity.getIntent().getStringExtra("camp");
        if (camp != null) {
            SpecialOffer pushOffer = null;
            for (SpecialOffer offer : offers) {
                // The loop does not stop at a match, so the last offer with that campaign wins;
                // with no match, onPushDelivered still fires with a null offer.
                if (camp.equals(offer.campaign)) pushOffer = offer;
            }
            listener.onPushDelivered(pushOffer, camp, activity.getIntent().getStringExtra("title"),
                    activity.getIntent().getStringExtra("message"));
        }
    }

    // Server time and properties

    public static long GetServerTime() {
        // Before Init this is just the device clock.
        return System.currentTimeMillis() + (instance == null ? 0 : instance.serverTimeDelta);
    }

    public static JSONObject GetProperties() {
        return instance == null ? null : instance.properties;
    }

    // Experiments

    private void updateExperiments(JSONArray list) {
        List<Experiment> experiments = new ArrayList<Experiment>();
        boolean currentListed = false;
        // A null list runs zero times, so it counts as an empty list and ends any current
        // experiment.
        for (int i = 0; list != null && i < list.length(); i++) {
            Experiment experiment = new Experiment(list.optJSONObject(i));
            experiments.add(experiment);
            // Experiments are matched by id only.
            currentListed |= currentExperiment != null && experiment.id.equals(currentExperiment.id);
        }

        // The experiment is cleared and saved before the callback, so GetCurrentExperiment already
        // returns null inside OnExperimentEnded.
        if (currentExperiment != null && !currentListed) {
            Experiment ended = currentExperiment;
            setCurrentExperiment(null);
            listener.OnExperimentEnded(ended);
        }

        // Only the first listed experiment is offered; since an ended one was cleared above, a new
        // one can start from the same answer.
        if (currentExperiment == null && !experiments.isEmpty()) {
            Experiment first = experiments.get(0);
            if (listener.CanStartExperiment(first)) {
                setCurrentExperiment(first);
            } else if (canExperimentStartDelay) {
                // When delay is not allowed, the refused experiment is dropped and is offered
                // again at the next init answer.
                delayedExperiment = first;
            }
        }
    }

    private void setCurrentExperiment(Experiment experiment) {
        currentExperiment = experiment;
        // Writing null through putString removes the key, so a cleared experiment is not restored
        // at the next start; apply writes in the background.
        prefs.edit().putString(CURRENT_EXPERIMENT_KEY, experiment == null ? null : experiment.save().toString()).apply();
    }

    public static Experiment GetCurrentExperiment() {
        return instance == null ? null : instance.currentExperiment;
    }

    public void setCanExperimentStartDelay(boolean value) {
        canExperimentStartDelay = value;
    }

    /**
     * The later answer for an experiment that CanStartExperiment did not allow at once.
     */
    public void setDelayedExperimentStartAnswer(boolean answer) {
        // Acts once per delayed experiment: it is cleared either way, so a second call does
        // nothing and a false answer simply drops it.
        if (delayedExperiment != null) {
            if (answer) {
                setCurrentExperiment(delayedExperiment);
            }
            delayedExperiment = null;
        }
    }

    // Special offers

    private void updateOffers(JSONArray list) {
        // Rebuilt from each answer, so the list holds only the latest offers.
        offers.clear();
        long now = GetServerTime();
        for (int i = 0; list != null && i < list.length(); i++) {
            final SpecialOffer offer = new SpecialOffer(list.optJSONObject(i));
            // Ended offers are still added before the end check, so a push for an ended campaign
            // can still find its offer in onInitAnswer.
            offers.add(offer);
            // Example: now 1000, activatedAt 1500, finishedAt 4000 give untilStart 500 and
            // untilEnd 3000: the offer is announced as future, appears after 500 ms and disappears
            // after 3000 ms.
            long untilStart = offer.activatedAt.getTime() - now;
            long untilEnd = offer.finishedAt.getTime() - now;
            // An offer already over gets no callbacks.
            if (untilEnd <= 0) {
                continue;
            }
            if (untilStart > 0) {
                listener.onFutureSpecialOfferAppeared(offer);
                handler.postDelayed(() -> listener.onSpecialOfferAppeared(offer), untilStart);
            } else {
                listener.onSpecialOfferAppeared(offer);
            }
            // Posted for both active and future offers, timed from now and not from the start.
            handler.postDelayed(() -> listener.onSpecialOfferDisappeared(offer), untilEnd);
        }
    }

    // Ads

    public static void LoadAd() {
        if (instance == null) {
            Log.w(TAG, "LoadAd: the SDK is not initialised");
            return;
        }
        // The answer reaches onAdAnswer through OnResponse.
        instance.post("sdk.ad", new JSONObject(), instance);
    }

    /**
     * An ad counts as loaded once both of its images are in the cache.
     */
    private void onAdAnswer(final JSONObject answer) {
        // An answer without "camp" counts as no ad.
        if (answer == null || !answer.has("camp")) {
            listener.onAdLoadFailed();
            return;
        }
        // The landscape download starts only after the portrait succeeds; either failure reports
        // onAdLoadFailed once and leaves ad and adLoaded unchanged, so an earlier loaded ad stays
        // showable.
        CacheManager.Download(answer.optString("portrait_image"), portrait -> {
            if (portrait == null) {
                listener.onAdLoadFailed();
                return;
            }
            CacheManager.Download(answer.optString("landscape_image"), landscape -> {
                if (landscape == null) {
                    listener.onAdLoadFailed();
                    return;
                }
                // The ad is stored only after both images are cached.
                ad = answer;
                adLoaded = true;
                listener.onAdLoaded();
            });
        });
    }

    public static boolean IsAdLoaded() {
        return instance != null && instance.adLoaded;
    }

    public static void ShowAd() {
        // IsAdLoaded is false when there is no instance, so this guard also covers a call before
        // Init.
        if (!IsAdLoaded()) {
            Log.w(TAG, "ShowAd: no ad is loaded");
            return;
        }
        Intent intent = new Intent(instance.activity, BasePromoActivity.class);
        for (String key : AD_EXTRAS) {
            intent.putExtra(key, instance.ad.optString(key));
        }
        // Cleared before the activity starts, so showing again needs a new LoadAd; ad itself is
        // kept for the event below.
        instance.adLoaded = false;
        instance.activity.startActivity(intent);
        instance.AdEvent(instance.ad.optString("camp"), "shown");
    }

    public void AdEvent(String camp, String action) {
        // event uses the static instance, not this object, so the event is sent for the current
        // session.
        event("adEvent", null, "camp", camp, "action", action);
    }

    public void notifyAdClosed() {
        listener.onAdClosed();
    }

    public int getBaseOrientation() {
        // Returns the activity's Configuration orientation constant at the time of the call.
        return activity.getResources().getConfiguration().orientation;
    }

    public void extAdAction(double price, String adPlatform, String type, String adUnitType) {
        event("extAdAction", null, "price", price, "adPlatform", adPlatform, "type", type, "adUnitType", adUnitType);
    }

    // Analytics

    public static void SetPushNotificationsEnable(boolean enabled) {
        event("pushNotificationsEnable", null, "enabled", enabled);
    }

    public static void ReportError(String message, String stacktrace) {
        event("reportError", null, "message", message, "stacktrace", stacktrace);
    }

    public static void Acquire(String currency, long amount, String source, long number, String place) {
        event("acquire", null, "currency", currency, "amount", amount, "source", source, "number", number, "place", place);
    }

    public static void Converting(String resourcesJson, String place) {
        event("converting", null, "resourcesJson", resourcesJson, "place", place);
    }

    public static void Consume(String currency, long number, String sink, long amount, String place) {
        event("consume", null, "currency", currency, "number", number, "sink", sink, "amount", amount, "place", place);
    }

    public static void Profile(String paramsJson) {
        event("profile", null, "paramsJson", paramsJson);
    }

    public static void UpdateToken(String token, String provider) {
        event("updateToken", null, "token", token, "provider", provider);
    }

    public static void Purchase(String product, String currency, double price) {
        event("purchase", null, "product", product, "currency", currency, "price", price);
    }

    /**
     * With verify, the server's verifyState goes to listener.onPurchaseVerified.
     */
    public static void Purchase(String product, String currency, double price, final String transactionID, String receipt, boolean verify) {
        // Without verify there is no answer listener, and the server's answer is ignored.
        HTTPListener onVerified = !verify ? null : (task, error, data) -> {
            JSONObject answer = answer(error, data);
            // A failed request or an answer without verifyState gives no callback at all.
            if (answer != null && answer.has("verifyState")) {
                // Reads the static instance when the answer arrives, so the callback goes to the
                // listener of the session current then.
                instance.listener.onPurchaseVerified(transactionID, answer.optString("verifyState"));
            }
        };
        event("purchase", onVerified, "product", product, "currency", currency, "price", price,
                "transactionID", transactionID, "receipt", receipt, "verify", verify);
    }

    public static void InAppPurchased(String sku, double price, String currency, String transactionID, String receipt) {
        event("inAppPurchased", null, "sku", sku, "price", price, "currency", currency, "transactionID", transactionID, "receipt", receipt);
    }

    public static void PushReacted(String camp) {
        event("pushReacted", null, "camp", camp);
    }
}
