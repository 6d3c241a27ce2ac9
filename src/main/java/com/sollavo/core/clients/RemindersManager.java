/*
 * Loads the current station's schedule on a background thread. It uses that schedule to set
 * AlarmManager alarms for a show's upcoming airings, and each alarm fires ReminderReceiver to post
 * a notification. The alarm times are kept in shared preferences as a string set per show id,
 * which is how hasReminder and removeReminders find them later. alarm builds the same
 * PendingIntent for the same show id and time, so setting and cancelling meet on one alarm.
 * scheduleReminder only works after loadSchedule has stored a schedule.
 */
package com.sollavo.core.clients;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bralevio.v2.rc.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.SollavoApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Reminders of a show's next airings in the station's schedule, raised by AlarmManager at the show's start
public class RemindersManager {
    private static final String TAG = "RemindersManager";
    private static final String NAME_KEY = "NAME_KEY";
    private static final String CHANNEL_ID = "reminders";
    private static RemindersManager instance;
    /**
     * Written by the loading thread and read on the caller's thread. A load that throws leaves the
     * earlier schedule in place, while a null parse result clears it.
     */
    private volatile List<ShowModel> schedule;
    /**
     * A single listener: setting a new one replaces the old one. If none is set when the result
     * arrives, the result is dropped.
     */
    private Listener listener;

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    public static synchronized RemindersManager getInstance() {
        if (instance == null) instance = new RemindersManager();
        return instance;
    }

    // Start times (ms) of the reminders, by show id
    private static SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences("sollavo_reminders", Context.MODE_PRIVATE);
    }

    public void setOnScheduleReadyListener(Listener listener) {
        this.listener = listener;
    }

    public void unregisterScheduleListener() {
        listener = null;
    }

    public void loadSchedule() {
        String path = "schedule/" + SollavoDataStore.getInstance().getCurrentStationId() + ".json";
        new Thread(() -> {
            boolean loaded = false;
            try {
                schedule = new Gson().fromJson(ModelRequest.httpGet(path), new TypeToken<List<ShowModel>>() { }.getType());
                loaded = schedule != null;
            } catch (Exception e) {
                Logger.logE(TAG + ": loading " + path + " failed", e);
            }
            // loaded is reassigned, so the lambda cannot capture it; success is its effectively
            // final copy.
            boolean success = loaded;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The listener is read only when the result reaches the main thread, so a listener
                // removed in the meantime hears nothing.
                if (listener == null) return;
                if (success) listener.onScheduleLoaded();
                else listener.onScheduleLoadFailed();
            });
        }).start();
    }

    // Sets a reminder at the show's next airing in the loaded schedule, or at each one when everyAiring;
    // false when the schedule holds none to come
    public boolean scheduleReminder(ShowModel show, boolean everyAiring) {
        if (show == null || schedule == null) return false;
        // The set is copied because the one from getStringSet must not be modified. Times already
        // stored for the show stay in the copy and are set again along with any new ones.
        Set<String> times = new HashSet<>(prefs().getStringSet(show.getId(), new HashSet<>()));
        long next = Long.MAX_VALUE;
        for (ShowModel airing : schedule) {
            long start = airing.getStartCalendar() == null ? 0 : airing.getStartCalendar().getTimeInMillis();
            // Airings of other shows, airings already started and airings with no start time
            // (counted as 0) are skipped.
            if (!TextUtils.equals(airing.getId(), show.getId()) || start <= System.currentTimeMillis()) continue;
            // Example: if the show airs in future at 1000 and 2000 ms, everyAiring adds both
            // times; otherwise only 1000 is kept as next.
            if (everyAiring) times.add(String.valueOf(start));
            else next = Math.min(next, start);
        }
        if (next != Long.MAX_VALUE) times.add(String.valueOf(next));
        if (times.isEmpty()) return false;
        AlarmManager alarms = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        for (String time : times) {
            // Setting an alarm with a PendingIntent equal to an existing one replaces that alarm,
            // so a time already stored is not scheduled twice.
            alarms.set(AlarmManager.RTC_WAKEUP, Long.parseLong(time), alarm(show, time));
        }
        prefs().edit().putStringSet(show.getId(), times).apply();
        Logger.logD(TAG + ": reminders for " + show.getName() + " at " + times);
        return true;
    }

    public boolean hasReminder(ShowModel show) {
        if (show == null) return false;
        for (String time : prefs().getStringSet(show.getId(), new HashSet<>())) {
            // Only a time still in the future counts. Past times stay stored until removeReminders
            // clears them.
            if (Long.parseLong(time) > System.currentTimeMillis()) return true;
        }
        return false;
    }

    public void removeReminders(ShowModel show) {
        AlarmManager alarms = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        for (String time : prefs().getStringSet(show.getId(), new HashSet<>())) {
            alarms.cancel(alarm(show, time));
        }
        prefs().edit().remove(show.getId()).apply();
        Logger.logD(TAG + ": reminders removed for " + show.getName());
    }

    private PendingIntent alarm(ShowModel show, String time) {
        Context context = SollavoApplication.getAppContext();
        Intent intent = new Intent(context, ReminderReceiver.class).putExtra(NAME_KEY, show.getName());
        // The request code comes from the show id plus the time, so each airing gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the name extra of one that already exists.
        return PendingIntent.getBroadcast(context, (show.getId() + time).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Tells the user that the show starts, opening the app on a tap
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O on. Creating the channel on each
            // alarm keeps an existing channel with this id rather than adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        LocaleUtils.getInstance().getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            String name = intent.getStringExtra(NAME_KEY);
            // The notification id comes from the show name, so a new reminder for the same show
            // replaces one still showing.
            manager.notify(name.hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(name)
                    .setContentText(LocaleUtils.getInstance().getString(R.string.reminder_notification_text))
                    .setContentIntent(open).setAutoCancel(true).build());
        }
    }
}
