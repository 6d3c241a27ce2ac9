/*
 * Carries the ad settings from the client features document: which network to use, the unit ids
 * for native and interstitial ads, and the pause between interstitials. Gson fills the fields when
 * ClientFeaturesModel is parsed, so they match the JSON field names, and the class has only
 * getters.
 */
package com.sollavo.core.models;

public class AdsModel {
    private String adNetwork;
    private String advancedNativeAd;
    private String facebookNativeAd;
    private String facebookInterstitialAd;
    private String interstitialUnitId;
    private String interstitialNoVideo;
    private long timeInterval;
    private OguryAdModel oguryAdModel;

    public String getAdNetwork() { return adNetwork; }

    public String getAdvancedNativeAd() { return advancedNativeAd; }

    public String getFacebookNativeAd() { return facebookNativeAd; }

    public String getFacebookInterstitialAd() { return facebookInterstitialAd; }

    public String getInterstitialUnitId() { return interstitialUnitId; }

    public String getInterstitialNoVideo() { return interstitialNoVideo; }

    /** Milliseconds between two interstitials. */
    public long getTimeInterval() { return timeInterval; }

    public OguryAdModel getOguryAdModel() { return oguryAdModel; }
}
