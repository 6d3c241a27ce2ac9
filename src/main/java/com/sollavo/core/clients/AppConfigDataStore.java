/*
 * Answers configuration questions from the client model held by SollavoDataStore, reading it with
 * reload false so that no new load starts. Before a client has loaded, each getter gives false or
 * null instead of failing.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ClientModel;

/** The app's configuration, read from the client document (nothing before the client loaded). */
public class AppConfigDataStore {
    private static AppConfigDataStore instance;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) instance = new AppConfigDataStore();
        return instance;
    }

    public boolean isFullSollavoRadioApp() {
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        return client != null && client.isFullSollavoRadioApp();
    }

    public String getStationLogoUrl() {
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        return client == null ? null : client.getStationLogoUrl();
    }
}
