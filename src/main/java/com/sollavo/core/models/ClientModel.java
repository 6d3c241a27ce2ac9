package com.sollavo.core.models;

/** The client document: who the app is and which station it plays. */
public class ClientModel extends Model {
    private String clientId;
    private String stationId;
    private boolean fullSollavoRadioApp;
    private String stationLogoUrl;

    public String getClientId() { return clientId; }

    public String getStationId() { return stationId; }

    public boolean isFullSollavoRadioApp() { return fullSollavoRadioApp; }

    public String getStationLogoUrl() { return stationLogoUrl; }
}
