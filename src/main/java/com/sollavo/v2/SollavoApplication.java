package com.sollavo.v2;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.utils.Logger;

/**
 * The app's process start: keeps the application context for the singletons, initialises the image
 * pipeline and starts loading the client from the backend.
 */
public class SollavoApplication extends Application {

    private static final String TAG = "SollavoApplication";
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Logger.logD(TAG + ": app started");
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        SollavoClient.start(this);
    }
}
