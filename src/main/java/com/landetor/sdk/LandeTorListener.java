/*
 * Callbacks through which LandeTor reports init and connection, verified purchases, push launches,
 * special offer timing, ad loading and closing, and experiment start and end.
 */
package com.landetor.sdk;

public interface LandeTorListener {
    void onInitialized();

    /**
     * dataReceived is false when the init request failed or its answer did not parse.
     */
    void onConnected(boolean dataReceived);

    void onPurchaseVerified(String transactionID, String state);

    void onPushDelivered(SpecialOffer offer, String camp, String title, String message);

    void onSpecialOfferAppeared(SpecialOffer specialOffer);

    void onSpecialOfferDisappeared(SpecialOffer specialOffer);

    void onFutureSpecialOfferAppeared(SpecialOffer specialOffer);

    void onAdLoaded();

    void onAdLoadFailed();

    void onAdClosed();

    /**
     * Returning false drops the experiment, or holds it for setDelayedExperimentStartAnswer when
     * delayed starts are allowed.
     */
    boolean CanStartExperiment(Experiment experiment);

    void OnExperimentEnded(Experiment experiment);
}
