/*
 * Subclasses name a path and a Model class. send fetches the path on a new thread, parses the body
 * with Gson and reports success or failure on the main thread. The static http helpers share the
 * base URL and are also called directly, as push registration does.
 */
package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.google.gson.Gson;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.SollavoApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A request for one backend document, parsed onto a model; the handler hears on the main thread. */
public abstract class ModelRequest {
    private static final String TAG = "ModelRequest";
    /**
     * Process-wide; while null, every request uses the resource string.
     */
    private static String baseUrlOverride;
    /**
     * Checked when the result reaches the main thread, so clearing it first drops the result.
     */
    private ResponseHandler handler;

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String content);
    }

    /** The document's path below the base URL. */
    protected abstract String getPath();

    protected abstract Class<? extends Model> getModelClass();

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    public void send() {
        final String path = getPath();
        new Thread(() -> {
            // Stays empty unless the body was read, so a network or HTTP error reports empty
            // content and a parse failure reports the body.
            String content = "";
            try {
                content = httpGet(path);
                Model model = new Gson().fromJson(content, getModelClass());
                // Gson returns null for an empty body, which becomes a failure here.
                if (model == null) throw new IOException("Empty document " + path);
                deliver(() -> handler.onSuccess(this, model));
            } catch (Exception e) {
                Logger.logE(TAG + ": request " + path + " failed", e);
                // Copied into a final local for the lambda.
                String failedContent = content;
                deliver(() -> handler.onFailure(this, e, failedContent));
            }
        }).start();
    }

    private void deliver(Runnable result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler != null) result.run();
        });
    }

    public static void setBaseUrlOverride(String url) {
        baseUrlOverride = url;
    }

    public static String getBaseUrl() {
        // Paths are appended with no separator, so the base must end with '/' for paths such as
        // "push".
        return baseUrlOverride != null ? baseUrlOverride
                : SollavoApplication.getAppContext().getString(R.string.backend_base_url);
    }

    public static String httpGet(String path) throws IOException {
        return http("GET", path, null);
    }

    public static String httpPost(String path, String body) throws IOException {
        return http("POST", path, body);
    }

    private static String http(String method, String path, String body) throws IOException {
        Logger.logD(TAG + ": " + method + " " + path);
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        try {
            // 10 s to connect and 15 s per read, so a stalled request ends in an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 fails without reading the error body.
            if (code < 200 || code > 299) throw new IOException(method + " " + path + ": HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }
}
