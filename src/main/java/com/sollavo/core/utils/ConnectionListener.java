/*
 * Reports whether the device has a connected active network and logs each answer. It reads the
 * system connectivity service through the application context, so SollavoApplication.onCreate must
 * have run first. A single lazily created instance is shared.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollavo.v2.SollavoApplication;

public class ConnectionListener {
    private static ConnectionListener instance;

    public static synchronized ConnectionListener getInstance() {
        if (instance == null) {
            instance = new ConnectionListener();
        }
        return instance;
    }

    public boolean checkConnection() {
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network (null info) counts as not connected, as does a network that is known
        // but not yet connected.
        boolean connected = info != null && info.isConnected();
        Logger.logD("ConnectionListener: connected " + connected);
        return connected;
    }
}
