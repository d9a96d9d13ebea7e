/*
 * Schedules and posts farm reminder notifications. schedule picks the earliest of several wake
 * times and sets a single broadcast alarm to ReminderReceiver. refresh removes posted reminders
 * that are no longer due and silently re-posts changed marking titles, then calls deliver and
 * schedule. deliver posts each due item not yet sent for its slot and records it. refresh and
 * deliver run under Cloud.LOCK, and each method opens a Store that it closes in finally; an empty
 * account cancels the alarm and the app's notifications.
 */
package rs.welnebex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Reminders {
    static final String CHANNEL = "welnebex_obaveze";
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Podsetnici gazdinstva", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Teljenja, zasušenja, servisi i obaveze za vaše gazdinstvo");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    // Non-negative notification id derived from the reminder key.
    static int id(String key) { return key.hashCode() & 0x7fffffff; }
    /**
     * Request code 100 with the same intent yields the same PendingIntent on every call, so
     * setting the alarm replaces the previous one and cancel can match it.
     */
    static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, 100, new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Below Android 12 (S) exact alarms need no permission; from S on, the user may revoke it.
     */
    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
    static void schedule(Context context) {
        Store store = new Store(context);
        try {
            if (store.account().isEmpty()) { cancel(context); return; }
            // The plan's next wake is the starting point; each later check can only pull it
            // earlier via Math.min.
            long at = ReminderPlan.nextWake(ZonedDateTime.now()).toInstant().toEpochMilli();
            AccessStore access = new AccessStore(context, store);
            // Lifecycle wakes count only for active non-admin accounts, matching due(), which
            // lists plan items only while access is active.
            if (access.active() && !access.status().optBoolean("isAdmin"))
                at = Math.min(at, AnimalLifecycle.nextWake(store.records(), ZonedDateTime.now()));
            JSONObject status = access.status();
            long server = access.now(store.account());
            // The trial gap is measured in server time and then added to the device clock, with a
            // floor of 1000 ms, so clock skew does not shift the alarm; a gap of 5000 ms fires at
            // now+5000, and a gap of 200 ms fires at now+1000.
            if (status.optLong("trialEndsAt") > server)
                at = Math.min(at, System.currentTimeMillis() + Math.max(1000, status.optLong("trialEndsAt") - server));
            // The paid-through boundary applies only to non-admins whose paidThrough is present,
            // non-empty and not JSON null.
            if (!status.optBoolean("isAdmin") && !status.optString("paidThrough").isEmpty() && !status.isNull("paidThrough")) {
                server = access.now(store.account());
                long boundary = AccessPlan.nextWake(Instant.ofEpochMilli(server).atZone(AccessPlan.ZONE));
                at = Math.min(at, System.currentTimeMillis() + Math.max(1000, boundary - server));
            }
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // An exact alarm is tried when allowed; a SecurityException falls through to the
            // inexact alarm below.
            if (exact(context)) {
                try { alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(context)); return; }
                catch (SecurityException ignored) {}
            }
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(context));
        } catch (Exception ignored) {} finally { store.close(); }
    }
    static void cancel(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarm(context));
        // cancelAll clears every notification the app has posted, not only those on this channel.
        context.getSystemService(NotificationManager.class).cancelAll();
    }
    static void refresh(Context context) {
        synchronized (Cloud.LOCK) {
            Store store = new Store(context);
            try {
                if (store.account().isEmpty()) { cancel(context); return; }
                // Items are keyed by item key; a later duplicate key replaces an earlier one.
                Map<String, ReminderPlan.Item> due = new HashMap<>();
                for (ReminderPlan.Item item : due(context, store)) due.put(item.key, item);
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                for (StatusBarNotification active : manager.getActiveNotifications()) {
                    // Only this channel's notifications are examined, and the "notification-check"
                    // tag is left alone; reminders are posted with their key as tag, so the tag
                    // finds the due item.
                    if (!CHANNEL.equals(active.getNotification().getChannelId()) ||
                            "notification-check".equals(active.getTag())) continue;
                    ReminderPlan.Item item = due.get(active.getTag());
                    // A reminder that is no longer due is removed. A ":marking" item whose title
                    // differs from the posted one is re-posted with silent set, so it updates
                    // without alerting again.
                    if (item == null)
                        manager.cancel(active.getTag(), active.getId());
                    else if (item.key.endsWith(":marking") && !item.title.contentEquals(
                            active.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "")))
                        show(context, item.key, item.title, item.text, item.parentId, item.kind, true);
                }
            } catch (Exception ignored) {} finally { store.close(); }
            // deliver takes Cloud.LOCK again; Java monitors are reentrant, so this nested call
            // does not deadlock.
            deliver(context);
            schedule(context);
        }
    }
    static boolean show(Context context, String key, String title, String text,
                        String id, String kind) { return show(context, key, title, text, id, kind, false); }
    static boolean show(Context context, String key, String title, String text,
                        String id, String kind, boolean silent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returning false when notifications or the channel are blocked keeps deliver from marking
        // the item sent, so it is retried later.
        if (!manager.areNotificationsEnabled()) return false;
        // The channel is created before reading it so getNotificationChannel finds it; recreating
        // an existing channel keeps the user's importance setting.
        channel(context);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The key in the data URI and the request code id(key) keep each reminder's tap intent
        // distinct.
        Intent open = new Intent(context, MainActivity.class)
                .setData(Uri.parse("welnebex://reminder/" + Uri.encode(key)))
                .putExtra("recordId", id).putExtra("kind", kind)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent target = PendingIntent.getActivity(context, id(key), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify).setColor(0xFF18654C)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(target).setOnlyAlertOnce(silent)
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // Tag plus id both come from the key, so posting the same key again replaces the earlier
        // notification.
        manager.notify(key, id(key), note);
        return true;
    }
    /**
     * Admins get no items. Plan items are included only while access is active, and the access
     * warning is computed from server time in AccessPlan.ZONE.
     */
    static List<ReminderPlan.Item> due(Context context, Store store) throws Exception {
        AccessStore access = new AccessStore(context, store);
        if (access.status().optBoolean("isAdmin")) return new ArrayList<>();
        List<ReminderPlan.Item> due = access.active()
                ? new ArrayList<>(ReminderPlan.due(store.records(), LocalDateTime.now()))
                : new ArrayList<>();
        ReminderPlan.Item warning = AccessPlan.reminder(access.status(),
                Instant.ofEpochMilli(access.now(store.account())).atZone(AccessPlan.ZONE));
        if (warning != null) due.add(warning);
        return due;
    }
    static void deliver(Context context) {
        synchronized (Cloud.LOCK) {
            Store store = new Store(context);
            try {
                if (store.account().isEmpty() || store.profile() == null) return;
                // The slot lets the same key fire again in a new slot; markSent runs only after
                // show succeeded.
                for (ReminderPlan.Item item : due(context, store))
                    if (!store.sent(item.key, item.slot) &&
                            show(context, item.key, item.title, item.text, item.parentId, item.kind))
                        store.markSent(item.key, item.slot);
            } catch (Exception ignored) {} finally { store.close(); }
        }
    }
}
