/*
 * Push registration: obtains a token from the messaging library on a new thread, then posts it as
 * JSON, with the given ids and the package name, to the backend's push path. Failures are only
 * logged, with no retry.
 */
package com.sollavo.core.push;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import java.io.IOException;

public class GcmRegisterUtils {
    private static final String TAG = "GcmRegisterUtils";
    public static final String PUSH_PATH = "push";
    private final Context context;

    public GcmRegisterUtils(AppCompatActivity activity) {
        // The application context outlives the activity, so the registration thread holds no
        // activity.
        context = activity.getApplicationContext();
    }

    // True while the activity can still show something
    public static boolean checkForLiveActivity(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    // Registers for push with the client's sender id and hands the token to the backend, off the main thread
    public void checkGcm(String regId, String senderId) {
        // A null or empty sender id returns before any thread starts.
        if (TextUtils.isEmpty(senderId)) {
            Logger.logD(TAG + ": no push sender id, not registering");
            return;
        }
        new Thread(() -> {
            try {
                // Blocking network call, made again on every checkGcm call, hence the separate
                // thread.
                String token = GoogleCloudMessaging.getInstance(context).register(senderId);
                JsonObject body = new JsonObject();
                body.addProperty("token", token);
                body.addProperty("senderId", senderId);
                body.addProperty("regId", regId);
                body.addProperty("app", context.getPackageName());
                // httpPost throws on a status outside 2xx, so the log below follows only an
                // accepted post.
                ModelRequest.httpPost(PUSH_PATH, body.toString());
                Logger.logD(TAG + ": push token sent to server");
            } catch (IOException e) {
                Logger.logE(TAG + ": push registration failed", e);
            }
        }).start();
    }
}
