/*
 * Loads three JSON documents in sequence on a background thread: the client for this application
 * id, that client's features, and its station's schedule. It hands all three together to
 * SollavoDataStore on the main thread. The state goes from IDLE to LOADING and then to LOADED or
 * FAILED, and every registered StateListener hears each change. start is the entry point and skips
 * a new load while one is under way.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.v2.rc.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/** Loads the client document, its features and its station's schedule from the backend. */
public class SollavoClient {
    private static final String TAG = "SollavoClient";
    private static SollavoClient instance;
    private final List<StateListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ClientState state = ClientState.IDLE;

    public enum ClientState { IDLE, LOADING, LOADED, FAILED }

    public interface StateListener {
        void stateChanged(SollavoClient client);
    }

    public static synchronized SollavoClient getInstance() {
        if (instance == null) instance = new SollavoClient();
        return instance;
    }

    /** Loads the client unless a load is under way; a context that is a StateListener hears the outcome. */
    public static void start(Context context) {
        SollavoClient client = getInstance();
        // The listener is added before load runs, so it hears the LOADING change as well as the
        // outcome.
        if (context instanceof StateListener) client.addStateListener((StateListener) context);
        if (client.state != ClientState.LOADING) client.load();
    }

    public ClientState getState() {
        return state;
    }

    public void addStateListener(StateListener listener) {
        // A listener already registered is not added again, so it hears each change once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    private void load() {
        setState(ClientState.LOADING);
        new Thread(() -> {
            try {
                Gson gson = new Gson();
                ClientModel client = gson.fromJson(ModelRequest.httpGet("client/" + BuildConfig.APPLICATION_ID + ".json"), ClientModel.class);
                // Each request needs the one before it: the features path uses the client id and
                // the schedule path uses the station id. Any failure, including a null client
                // document, therefore ends in FAILED.
                ClientFeaturesModel features = gson.fromJson(ModelRequest.httpGet("features/" + client.getClientId() + ".json"), ClientFeaturesModel.class);
                List<ShowModel> schedule = gson.fromJson(ModelRequest.httpGet("schedule/" + client.getStationId() + ".json"),
                        new TypeToken<List<ShowModel>>() { }.getType());
                mainHandler.post(() -> {
                    // The data is stored before LOADED is reported, so listeners that read
                    // SollavoDataStore in stateChanged see the new client.
                    SollavoDataStore.getInstance().setClient(client, features, schedule);
                    setState(ClientState.LOADED);
                });
            } catch (Exception e) {
                Logger.logE(TAG + ": loading the client failed", e);
                mainHandler.post(() -> setState(ClientState.FAILED));
            }
        }).start();
    }

    private void setState(ClientState state) {
        Logger.logD(TAG + ": state " + state);
        this.state = state;
        // The list is copied so a listener may add or remove itself inside stateChanged.
        for (StateListener listener : new ArrayList<>(listeners)) listener.stateChanged(this);
    }
}
