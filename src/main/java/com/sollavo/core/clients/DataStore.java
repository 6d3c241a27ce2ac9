/*
 * Keeps a list of ModelsListener for each notification name and delivers fetch results to those
 * listeners on the main thread. Subclasses may call notifyModelFetched or notifyModelFetchFailed
 * from any thread, since the work is posted to the main looper. The list is copied under the lock
 * at delivery time, so a listener may register or unregister from inside its own callback.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands fetched models to the listeners registered for a notification name, on the main thread. */
public abstract class DataStore {
    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    public synchronized void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named == null) listeners.put(notificationName, named = new ArrayList<>());
        // Registering the same listener twice for one name keeps a single entry, so it hears each
        // notification once.
        if (!named.contains(listener)) named.add(listener);
    }

    public synchronized void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        if (named != null) named.remove(listener);
    }

    private synchronized List<ModelsListener> listenersOf(String notificationName) {
        List<ModelsListener> named = listeners.get(notificationName);
        // The copy is taken when the posted task runs, not when the notification is posted, so a
        // listener that unregisters in between is skipped.
        return named == null ? new ArrayList<>() : new ArrayList<>(named);
    }

    protected void notifyModelFetched(String notificationName, Object model) {
        mainHandler.post(() -> {
            for (ModelsListener listener : listenersOf(notificationName)) listener.onModelFetched(notificationName, model);
        });
    }

    protected void notifyModelFetchFailed(String notificationName, Throwable error) {
        mainHandler.post(() -> {
            for (ModelsListener listener : listenersOf(notificationName)) listener.onModelFetchFailed(notificationName, error);
        });
    }
}
