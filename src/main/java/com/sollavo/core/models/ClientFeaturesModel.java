/*
 * Holds the feature switches and settings that Gson parses from a client's features document,
 * together with its ads settings, pages and stations. Besides plain getters, three lookups search
 * the nested lists: whether downloads are enabled across stations, a station by id, and a page by
 * type.
 */
package com.sollavo.core.models;

import java.util.List;

public class ClientFeaturesModel extends Model {
    private AdsModel featureAds;
    private PagesModel pagesModel;
    private List<StationModel> stations;
    private boolean downloadsEnabled;
    private boolean stretchedHero;
    private boolean waitForPreRoll;
    private boolean scInWebView;
    private boolean voiceEnabled;
    private boolean playerItemsAvailable;
    private boolean chromecastEnabled;
    private String pushRegId;
    private String pushSenderId;
    private int numOfColumns;
    private boolean useTileMargin;
    private boolean extraAdAvailable;

    public AdsModel getFeatureAds() { return featureAds; }

    public PagesModel getPagesModel() { return pagesModel; }

    /** Downloads of this client, or with anyStation also those of a station that allows them. */
    public boolean isDownloadsEnabled(boolean anyStation) {
        // Example: with downloadsEnabled false and anyStation true, the result is true as soon as
        // one station allows downloads. With anyStation false it is just the client's own flag.
        if (downloadsEnabled || !anyStation) return downloadsEnabled;
        for (StationModel station : stations) {
            if (station.isDownloadsEnabled()) return true;
        }
        return false;
    }

    public StationModel getStation(String stationId) {
        // The first station whose id equals stationId is returned.
        for (StationModel station : stations) {
            if (station.getId().equals(stationId)) return station;
        }
        return null;
    }

    public PageModel getPageModel(PageModel.Type type) {
        // Regular pages are searched before tab pages, so a type present in both lists returns the
        // regular page.
        for (PageModel page : pagesModel.getPages()) {
            if (page.getType() == type) return page;
        }
        for (PageModel page : pagesModel.getTabPages()) {
            if (page.getType() == type) return page;
        }
        return null;
    }

    public boolean isStretchedHero() { return stretchedHero; }

    public boolean shouldWaitForPreRoll() { return waitForPreRoll; }

    public boolean isSCInWebView() { return scInWebView; }

    public boolean isVoiceEnabled() { return voiceEnabled; }

    public boolean isPlayerItemsAvailable() { return playerItemsAvailable; }

    public boolean isChromecastEnabled() { return chromecastEnabled; }

    public String getPushRegId() { return pushRegId; }

    public String getPushSenderId() { return pushSenderId; }

    public int getNumOfColumns() { return numOfColumns; }

    public boolean getUseTileMargin() { return useTileMargin; }

    public boolean isExtraAdAvailable() { return extraAdAvailable; }
}
