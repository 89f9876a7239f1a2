/*
 * Connects Unity scripts to the LandeTor SDK on Android. Unity calls the public methods on the
 * single object from instance(), and they forward to static LandeTor calls, parsing string prices
 * and flags first. initialize registers that same object as the SDK listener, and each callback
 * becomes a UnitySendMessage to the object named listenerName, with an Internal_ method name and a
 * JSON or plain-string payload. initialize must run first, because it sets the static activity and
 * listenerName that every callback and test broadcast reads. Experiment start is a round trip:
 * CanStartExperiment asks Unity, and receiveResult stores Unity's reply and also hands it to the
 * SDK as a delayed answer.
 */
package com.landetor.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.landetor.sdk.Experiment;
import com.landetor.sdk.LandeTor;
import com.landetor.sdk.LandeTorListener;
import com.landetor.sdk.L;
import com.landetor.sdk.SpecialOffer;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Bridges the SDK and Unity: calls from Unity go to LandeTor static methods, and SDK listener
 * callbacks are forwarded with UnitySendMessage to the Unity object named by listenerName.
 */
public class LandeTorProxy implements LandeTorListener {

    //parameters
    static final String DATA_AD_ENABLED = "adsEnabled";

    //signals
    static final String BR_GOW_INIT_FINISHED = "com.landetor.initfinish";
    static final String BR_GOW_USER_STATUS = "com.landetor.userstatus";

    //requests
    static final String BR_GOW_INITSTATUS_REQUEST = "com.landetor.initstatus.request";
    static final String BR_GOW_USERSTATUS_REQUEST = "com.landetor.userstatus.request";
    static final String BR_GOW_ADSHOW_REQUEST = "com.landetor.ad.show.request";

    /**
     * Action shared by all three test broadcasts; the MSG_TYPE extra carries which request
     * constant a broadcast holds.
     */
    static final String GOW_ACTION = "com.landetor.action.Message";
    static final String MSG_TYPE = "gow_type";

    /**
     * Created lazily by instance() and passed as the listener in initialize, so instance() has to
     * run before the initialize runnable does, or the value passed is still null.
     */
    static LandeTorProxy INSTANCE = null;

    /**
     * Mailbox for Unity's reply: receiveResult writes it and UnitySendMessageExtension reads and
     * clears it, so each reply is consumed once. It is null until the first write.
     */
    private String _unityMethodResult;

    /**
     * Both set only by initialize; the UnitySendMessage calls and the broadcast helpers depend on
     * them, so calling those before initialize has no target.
     */
    private static Activity activity;
    private static String listenerName;
    private static final String TAG = "LandeTorProxy";

    public static LandeTorProxy instance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new LandeTorProxy();
        }
        return INSTANCE;
    }

    /**
     * Stores the Unity target and the current activity synchronously, then does the SDK setup on
     * the UI thread.
     */
    public static void initialize(String gameID, String store, String android_project_id, String unityListenerName, String version, boolean debugLogging, boolean nonPersonal)
    {
        // Set before the log lines below so that they obey the requested debug setting.
        L.isDebug = debugLogging;

        L.i(TAG, "initialize unity proxy");
        L.i(TAG, "Listener name: " + unityListenerName);
        L.i(TAG, "GameID: " + gameID);
        L.i(TAG, "Android Project iD: " + android_project_id);
        L.i(TAG, "Store: " + store);
        L.i(TAG, "NonPersonal: " + nonPersonal);

        listenerName = unityListenerName;
        activity = UnityPlayer.currentActivity;

        LandeTor.platform = "unity";
        LandeTor.VERSION = version;

        // runOnUiThread queues the runnable unless already on the UI thread, so initialize can
        // return before Init has run, and SDK calls made right after it may precede
        // initialization.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                LandeTor.Init(activity, gameID, store, INSTANCE, nonPersonal);
                // allow delayed experiment start for unity
                LandeTor.getInstance().setCanExperimentStartDelay(true);

                // An empty id skips the call, so the project id is only set when Unity passes a
                // non-empty string.
                if(!android_project_id.isEmpty())
                    LandeTor.SetAndroidProjectID(android_project_id);
            }
        });
    }

    public void showAd()
    {
        LandeTor.ShowAd();
    }

    public boolean isAdLoaded()
    {
        return LandeTor.IsAdLoaded();
    }

    /**
     * Returns the experiment's saved JSON as text, or an empty string when there is no current
     * experiment, so Unity must test for empty before parsing.
     */
    public String GetCurrentExperiment()
    {
        Experiment exp = LandeTor.GetCurrentExperiment();
        if(null != exp)
            return exp.save().toString();
        else
            return "";
    }

    public void loadAd()
    {
        LandeTor.LoadAd();
    }

    //analytics
    public void setPushNotificationsEnable(String value) {
        // Case-sensitive match: only exactly "true" enables, so "True" or "1" disable, and a null
        // value throws.
        boolean bvalue = value.equals("true");
        L.i(TAG, "setPushNotificationsEnable:  " + Boolean.toString(bvalue));
        LandeTor.SetPushNotificationsEnable(bvalue);
    }

    public void reportError(String message, String stacktrace)
    {
        L.i(TAG, "reportError:  " + message + " " + stacktrace);
        LandeTor.ReportError(message, stacktrace);
    }

    public void acquire(String currency, long amount, String source, long number, String place)
    {
        L.i(TAG, "acquire " + currency + " " + amount + " " + source + "  " + place);
        LandeTor.Acquire(currency, amount, source, number, place);
    }

    public void converting(String resourcesJson, String place)
    {
        L.i(TAG, "converting: " + resourcesJson + " \nplace: " + place);
        LandeTor.Converting(resourcesJson, place);
    }

    public void consume(String currency, long number, String sink, long amount, String place)
    {
        L.i(TAG, "consume " + currency + " " + number + " " + sink + " " + place);
        LandeTor.Consume(currency, number, sink, amount, place);
    }

    public void profile(String paramsJson)
    {
        L.i(TAG, "profile: " + paramsJson);
        LandeTor.Profile(paramsJson);
    }

    public void updateToken(String token, String provider)
    {
        L.i(TAG, "updateToken: " + provider + " " + token);
        LandeTor.UpdateToken(token, provider);
    }

    public void purchase(String product, String currency, String doublePrice)
    {
        // Unity passes the price as a string; "0.99" becomes 0.99, while an unparsable or null
        // string throws, is printed, and the purchase is dropped without reaching the SDK.
        double price = 0;
        try
        {
            price = Double.parseDouble(doublePrice);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        LandeTor.Purchase(product, currency, price);
    }

    public void purchase(String product, String currency, String doublePrice, String transactionID, String receipt, String verify)
    {
        double price = 0;
        try
        {
            price = Double.parseDouble(doublePrice);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        // Boolean.parseBoolean ignores case and gives false for null or any text other than
        // "true", so "TRUE" verifies and "yes" does not.
        LandeTor.Purchase(product, currency, price, transactionID, receipt, Boolean.parseBoolean(verify));
    }

    public void inAppPurchased(String sku, String doublePrice, String currency, String transactionID, String receipt)
    {
        L.i(TAG, "inAppPurchased: " + sku + " " + doublePrice + " " + currency + " "  + transactionID + " " + receipt);
        // Same parse-or-drop rule as purchase: a bad price string means InAppPurchased is never
        // called.
        double price = 0;
        try
        {
            price = Double.parseDouble(doublePrice);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        LandeTor.InAppPurchased(sku, price, currency, transactionID, receipt);
    }

    public void pushReacted(String campID)
    {
        L.i(TAG, "pushReacted: " + campID);
        LandeTor.PushReacted(campID);
    }

    public String getServerTime()
    {
        // Converted to text because the value is returned to Unity as a string.
        return String.valueOf(LandeTor.GetServerTime());
    }

    public String getProperties()
    {
        JSONObject result = LandeTor.GetProperties();
        // Gives Unity an empty JSON object rather than null when the SDK has no properties.
        if(null == result)
            return "{}";
        return result.toString();
    }

    //callbacks
    void unityCallOnPushDelivered(String offerProduct, String campID, String title, String message)
    {
        L.i(TAG, "unityCallOnPushDelivered " + campID + "  " + title + "  " + message);
        // Packs the push fields into one JSON string because UnitySendMessage carries a single
        // string argument; a null offer reaches here as an empty offerProduct.
        JSONObject messageJson = new JSONObject();
        try
        {
            messageJson.put("camp", campID);
            messageJson.put("title", title);
            messageJson.put("message", message);
            messageJson.put("offerProduct", offerProduct);
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnPushDelivered", messageJson.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void unityCallOnInitialized()
    {
        L.i(TAG, "unityCallOnInitialized");
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnInitialized", "");
    }


    void unityCallOnSpecialOfferAppeared(String offerJson)
    {
        L.i(TAG, "unityCallOnSpecialOfferAppeared " + offerJson);
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnSpecialOfferAppeared", offerJson);
    }

    void unityCallOnSpecialOfferDisappeared(String offerJson)
    {
        L.i(TAG, "unityCallOnSpecialOfferDisappeared " + offerJson);
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnSpecialOfferDisappeared", offerJson);
    }

    void unityCallOnFutureSpecialOfferAppeared(String offerJson)
    {
        L.i(TAG, "unityCallOnFutureSpecialOfferAppeared " + offerJson);
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnFutureSpecialOfferAppeared", offerJson);
    }

    void unityCallOnPurchaseVerified(String transactionID, String state)
    {
        L.i(TAG, "unityCallOnPurchaseVerified " + state + "  " + transactionID);
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("transactionID", transactionID);
            obj.put("verifyState", state);
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnPurchaseVerified", obj.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void unityCallOnConnected(boolean value)
    {
        L.i(TAG, "unityCallOnConnected " + Boolean.toString(value));
        try {
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnConnected", Boolean.toString(value));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void unityCallOnAdLoaded()
    {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdLoaded", "");
    }

    void unityCallOnAdLoadFailed()
    {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdLoadFailed", "");
    }

    void unityCallOnAddClosed()
    {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdClosed", "");
    }

    void unityCallOnExperimentEnded(String experimentJson)
    {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnExperimentEnded", experimentJson);
    }

    /**
     * Returns true only when Unity's stored reply reads "true" ignoring case; an empty or null
     * reply counts as false.
     */
    boolean unityCallCanStartExperiment(String experiment)
    {
        Log.i(TAG, "unityCallCanStartExperiment: " + experiment);
        String result = UnitySendMessageExtension("Internal_CanStartExperiment", experiment);
        return Boolean.valueOf(result);
    }

    /**
     * Sends the message, then returns whatever receiveResult last stored and resets the slot to
     * empty, so a reply that has not been stored by then yields an empty string.
     */
    public String UnitySendMessageExtension(String functionName, String funcParam)
    {
        UnityPlayer.UnitySendMessage(listenerName, functionName, funcParam);
        String tempResult = _unityMethodResult;
        _unityMethodResult = "";
        Log.i(TAG, "UnitySendMessageExtension: " + functionName + " with result:" + tempResult);
        return tempResult;
    }

    /**
     * Called with Unity's reply; it both fills the mailbox read by UnitySendMessageExtension and
     * gives the parsed boolean to the SDK, which pairs with setCanExperimentStartDelay(true) in
     * initialize.
     */
    void receiveResult(String value)
    {
        _unityMethodResult = value;
        Log.i(TAG, "receiveResult: " + value);

        // send delayed result
        boolean result = Boolean.valueOf(value);
        LandeTor.getInstance().setDelayedExperimentStartAnswer(result);
    }

    String specialOfferToString(SpecialOffer offer)
    {
        // Serializes an offer into the JSON shape Unity reads; any exception, such as a null field
        // dereferenced here, falls back to "{}".
        String val = "{}";
        JSONObject json = new JSONObject();
        try
        {
            json.put("camp", offer.campaign);
            json.put("countFactor", offer.countFactor);
            json.put("priceFactor", offer.priceFactor);
            json.put("finishedAt", offer.finishedAt.getTime());
            json.put("activatedAt", offer.activatedAt.getTime());
            json.put("product", offer.product);
            json.put("payload", offer.payload);
            json.put("redeemable", offer.redeemable);
            // Copies customValues entry by entry into a nested "custom" object so arbitrary keys
            // do not mix with the fixed fields.
            JSONObject custom = new JSONObject();
            for (Map.Entry<String, Object> entry : offer.customValues.entrySet())
            {
                custom.put(entry.getKey(), entry.getValue());
            }
            json.put("custom", custom);
            val = json.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            val = "{}";
        }
        return val;
    }

    @Override
    public void onPushDelivered(final SpecialOffer offer, final String camp, final String title, final String message) {
        // A push with no offer still reaches Unity, with offerProduct left as an empty string.
        String offerProduct = "";
        if(offer != null)
        {
            offerProduct = offer.product;
        }
        unityCallOnPushDelivered(offerProduct, camp, title, message);
    }

    @Override
    public void onPurchaseVerified(final String transactionID, final String state) {
        unityCallOnPurchaseVerified(transactionID, state);
    }

    @Override
    public void onConnected(boolean dataReceived) {
        unityCallOnConnected(dataReceived);
    }

    @Override
    public void onInitialized()
    {
        unityCallOnInitialized();
    }

    @Override
    public void onSpecialOfferAppeared(SpecialOffer specialOffer)
    {
        unityCallOnSpecialOfferAppeared(specialOfferToString(specialOffer));
    }

    @Override
    public void onSpecialOfferDisappeared(SpecialOffer specialOffer)
    {
        // Unlike the appeared callbacks, only the product string is sent, not the serialized
        // offer.
        unityCallOnSpecialOfferDisappeared(specialOffer.product);
    }

    @Override
    public void onFutureSpecialOfferAppeared(SpecialOffer specialOffer)
    {
        unityCallOnFutureSpecialOfferAppeared(specialOfferToString(specialOffer));
    }

    @Override
    public void onAdLoaded()
    {
        unityCallOnAdLoaded();
    }

    @Override
    public void onAdLoadFailed()
    {
        unityCallOnAdLoadFailed();
    }

    @Override
    public void onAdClosed()
    {
        unityCallOnAddClosed();
    }

    @Override
    public boolean CanStartExperiment(Experiment experiment)
    {
        // Serializes the experiment so Unity can decide; the boolean returned to the SDK is the
        // stored reply read by unityCallCanStartExperiment.
        String expStr = experiment.save().toString();
        Log.i(TAG, "CanStartExperiment: " + expStr);
        return unityCallCanStartExperiment(expStr);
    }

    @Override
    public void OnExperimentEnded(Experiment experiment)
    {
        unityCallOnExperimentEnded(experiment.save().toString());
    }

    public void test_BroadcastInitRequest()
    {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(activity.getPackageName());
        intent.setAction(GOW_ACTION);
        intent.putExtra(MSG_TYPE, BR_GOW_INITSTATUS_REQUEST);
        activity.sendBroadcast(intent);
    }

    public void test_BroadcastUserStatusRequest()
    {
        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());
        intent.setAction(GOW_ACTION);
        intent.putExtra(MSG_TYPE, BR_GOW_USERSTATUS_REQUEST);
        activity.sendBroadcast(intent);
    }

    public void test_BroadcastShowAdRequest()
    {
        // Picks the ad type by a chain of random checks where a later passing check overwrites an
        // earlier one; for example, if the interstitial and rewarded checks pass, the type sent is
        // "rewarded". nextInt can be negative, but a remainder of zero still means divisible, so
        // the tests hold.
        Random rn = new Random();

        // Price is fixed; only the type strings vary between calls.
        double price = 0.05;
        String type = "predicted";
        if(rn.nextInt() % 2 == 0)
        {
            type = "programmatic";
        }

        String adUnityType = "banner";
        if(rn.nextInt() % 3 == 0)
        {
            adUnityType = "interstitial";
        }

        if(rn.nextInt() % 3 == 0)
        {
            adUnityType = "video";
        }

        if(rn.nextInt() % 4 == 0)
        {
            adUnityType = "rewarded";
        }

        if(rn.nextInt() % 4 == 0)
        {
            adUnityType = "incentivized";
        }

        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());
        intent.setAction(GOW_ACTION);
        intent.putExtra(MSG_TYPE, BR_GOW_ADSHOW_REQUEST);
        intent.putExtra("price", price);
        intent.putExtra("type", type);
        // The extra key is "adUnitType" even though the local variable is adUnityType.
        intent.putExtra("adUnitType", adUnityType);

        activity.sendBroadcast(intent);
    }
}
