/*
 * Downloads each show's audio on a single background thread into a file named by a CRC32 of its
 * download URL, and reports progress through broadcasts limited to this package. The statuses and
 * progresses maps hold downloads under way or failed. When a file completes, its entries are
 * removed, and from then on the file's existence alone marks it as downloaded. remove clears the
 * entries, which the read loop checks, and deletes the file.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

// Downloads shows into app storage and broadcasts each download's status:
// 0 unknown, 1 downloading (with progress 0..1), 2 downloaded, 3 failed
public class ShowsDownloadManager {
    private static final String TAG = "ShowsDownloadManager";
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static ShowsDownloadManager instance;
    private Context context;
    // Downloads under way or failed, by identifier; finished ones are known by their file
    private final Map<Long, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<Long, Float> progresses = new ConcurrentHashMap<>();
    private ExecutorService executor;

    // useInternalPlayer changes nothing here: downloads always go to the app's own storage
    public static synchronized ShowsDownloadManager getInstance(Context context, boolean useInternalPlayer) {
        if (instance == null) instance = new ShowsDownloadManager();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public long identifier(ShowModel show) {
        CRC32 crc = new CRC32();
        // A null show or null URL hashes the string "null", so all such shows share one
        // identifier.
        crc.update(String.valueOf(show == null ? null : show.getDownloadURL()).getBytes());
        return crc.getValue();
    }

    private File file(ShowModel show) {
        return new File(new File(context.getFilesDir(), "downloads"), identifier(show) + ".audio");
    }

    public int getStatus(ShowModel show) {
        Integer status = statuses.get(identifier(show));
        // A map entry takes precedence over the file check, so a failed retry of a show already
        // downloaded reports 3 even though its file exists.
        return status != null ? status : file(show).exists() ? 2 : 0;
    }

    public float getProgress(ShowModel show) {
        Float progress = progresses.get(identifier(show));
        return progress == null ? 0f : progress;
    }

    public synchronized void register() {
        // One thread, so downloads run one at a time in the order they were requested.
        if (executor == null) executor = Executors.newSingleThreadExecutor();
    }

    // Lets a download under way finish; the next register starts afresh
    public synchronized void release() {
        if (executor != null) executor.shutdown();
        executor = null;
    }

    public void download(ShowModel show) {
        long id = identifier(show);
        Logger.logD(TAG + ": download " + show.getDownloadURL());
        // The status is set before the task is queued, so a waiting download already reports 1,
        // and a remove before it starts makes it stop at its first read.
        setStatus(id, 1, 0f, null);
        register();
        executor.execute(() -> fetch(show.getDownloadURL(), id, file(show)));
    }

    private void fetch(String url, long id, File target) {
        // Data goes to a .part file and is renamed only when complete, so the target file exists
        // only for finished downloads and getStatus can rely on it.
        File part = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Removed meanwhile
                    if (!statuses.containsKey(id)) return;
                    out.write(buffer, 0, n);
                    done += n;
                    // A broadcast for each whole percent
                    if (length > 0 && done * 100 / length > percent) {
                        percent = (int) (done * 100 / length);
                        setStatus(id, 1, (float) done / length, null);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // If the download was removed, or the rename fails, the method ends here without a
            // final broadcast, and finally deletes the part file.
            if (!statuses.containsKey(id) || !part.renameTo(target)) return;
            // The entries are dropped on success, so getStatus falls through to the file check and
            // reports 2.
            statuses.remove(id);
            progresses.remove(id);
            broadcast(id, 2, 1f, null);
        } catch (IOException e) {
            Logger.logE(TAG + ": download failed " + url, e);
            // A download removed while it was failing stays removed instead of turning into a
            // failure.
            if (statuses.containsKey(id)) setStatus(id, 3, 0f, LocaleUtils.getInstance().getString(R.string.download_failed_message));
        } finally {
            // After a successful rename the part file no longer exists, so this deletes only
            // partial data.
            part.delete();
        }
    }

    public void remove(ShowModel show) {
        long id = identifier(show);
        Logger.logD(TAG + ": remove download " + id);
        statuses.remove(id);
        progresses.remove(id);
        // Clearing the maps first lets a running fetch see the removal at its next read.
        file(show).delete();
    }

    private void setStatus(long id, int status, float progress, String message) {
        statuses.put(id, status);
        progresses.put(id, progress);
        broadcast(id, status, progress, message);
    }

    private void broadcast(long id, int status, float progress, String message) {
        context.sendBroadcast(new Intent(DOWNLOAD_STATUS_CHANGED).setPackage(context.getPackageName())
                .putExtra(ID_KEY, id).putExtra(STATUS_KEY, status).putExtra(PROGRESS_KEY, progress)
                .putExtra(MESSAGE_KEY, message));
    }
}
