/*
 * Holds the client, features and schedule that SollavoClient loaded, and fetches further station
 * documents on demand: playing songs, the feed and posts. Each fetch runs on its own thread. It
 * stores the result in the matching field, then has DataStore notify that document's listeners on
 * the main thread, or notify them of the failure. setClient announces the current show and starts
 * the songs fetch.
 */
package com.sollavo.core.clients;

import com.google.gson.Gson;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.SollavoApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the client loaded, and the station's documents fetched on demand. Empty before the client loaded. */
public class SollavoDataStore extends DataStore {
    private static final String TAG = "SollavoDataStore";
    public static final String CURRENT_SHOW_NOTIFICATION = "CURRENT_SHOW_NOTIFICATION";
    public static final String PLAYING_SONGS_NOTIFICATION = "PLAYING_SONGS_NOTIFICATION";
    public static final String FEED_NOTIFICATION = "FEED_NOTIFICATION";
    public static final String POSTS_NOTIFICATION = "POSTS_NOTIFICATION";
    private static SollavoDataStore instance;
    private volatile ClientModel client;
    private volatile ClientFeaturesModel features;
    private volatile List<ShowModel> schedule;
    private volatile PlayingSongsModel playingSongs;
    private volatile FeedModel feed;
    /**
     * Posts are cached by request path, so each pair of type and page source is held separately.
     */
    private final Map<String, PostsModel> posts = new ConcurrentHashMap<>();

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) instance = new SollavoDataStore();
        return instance;
    }

    void setClient(ClientModel client, ClientFeaturesModel features, List<ShowModel> schedule) {
        this.client = client;
        this.features = features;
        this.schedule = schedule;
        // The current show comes from the new schedule and may be null, which listeners then
        // receive as the model.
        notifyModelFetched(CURRENT_SHOW_NOTIFICATION, getCurrentShow());
        loadPlayingSongs();
    }

    /** The loaded client document; reload loads the client anew. */
    public ClientModel getClientModel(boolean reload) {
        // The reload runs in the background, so this call returns the client held before it, which
        // is null on first use.
        if (reload) SollavoClient.start(SollavoApplication.getAppContext());
        return client;
    }

    public ClientFeaturesModel getClientFeatures() {
        return features;
    }

    public ClientFeaturesModel getPageFeatures() {
        return features;
    }

    public ClientFeaturesModel getFeaturesModel() {
        return features;
    }

    public String getCurrentStationId() {
        return client == null ? null : client.getStationId();
    }

    public StationModel getStationModel() {
        return features == null ? null : features.getStation(getCurrentStationId());
    }

    public String getCurrentStationName() {
        StationModel station = getStationModel();
        return station == null ? null : station.getName();
    }

    public boolean isChromecastEnabled() {
        return features != null && features.isChromecastEnabled();
    }

    public List<ShowModel> getSchedule() {
        return schedule;
    }

    /** The show of the schedule on air now (start <= now < end). */
    public ShowModel getCurrentShow() {
        if (schedule == null) return null;
        for (ShowModel show : schedule) {
            // If airings overlap, the first ongoing show in schedule order is returned.
            if (show.getTense() == DateHelper.Tense.ONGOING) return show;
        }
        return null;
    }

    public PlayingSongsModel getPlayingSongs() {
        return playingSongs;
    }

    public void loadPlayingSongs() {
        fetch("songs/" + getCurrentStationId() + ".json", PlayingSongsModel.class, PLAYING_SONGS_NOTIFICATION);
    }

    public FeedModel getFeed() {
        return feed;
    }

    public void loadFeed() {
        fetch("feed/" + client.getClientId() + ".json", FeedModel.class, FEED_NOTIFICATION);
    }

    /** The posts of a type from a page source; fetched (then notified) when not held yet or on reload. */
    public PostsModel getPosts(PostsModel.Type type, String pageSource, boolean reload) {
        // Locale.US keeps the lowercased type name the same whatever the device language is.
        String path = "posts/" + type.name().toLowerCase(Locale.US) + "/" + pageSource + ".json";
        // The return value is what is held now. On the first request it is null and the posts
        // arrive later through POSTS_NOTIFICATION; on reload the old posts are returned while new
        // ones load.
        if (reload || !posts.containsKey(path)) fetch(path, PostsModel.class, POSTS_NOTIFICATION);
        return posts.get(path);
    }

    private void fetch(String path, Class<? extends Model> type, String notificationName) {
        new Thread(() -> {
            try {
                Model model = new Gson().fromJson(ModelRequest.httpGet(path), type);
                // Gson gives null for an empty body, which becomes a failure notification instead
                // of a stored null.
                if (model == null) throw new IOException("Empty document " + path);
                // The target field is chosen by runtime type, and anything that is neither songs
                // nor a feed is stored as posts.
                if (model instanceof PlayingSongsModel) playingSongs = (PlayingSongsModel) model;
                else if (model instanceof FeedModel) feed = (FeedModel) model;
                else posts.put(path, (PostsModel) model);
                // The model is stored before the notification is posted, so a listener reading the
                // getter sees the new value.
                notifyModelFetched(notificationName, model);
            } catch (Exception e) {
                Logger.logE(TAG + ": fetching " + path + " failed", e);
                notifyModelFetchFailed(notificationName, e);
            }
        }).start();
    }
}
