/*
 * Handles admin notice pushes. receive records each accepted event as a pending entry under the
 * key userId/eventId, holding its expiry time, and then tries to deliver it at once. deliver
 * checks again that the entry is still wanted, fetches the notice content from the server,
 * validates it and shows it. drain goes through the remaining pending entries later. An entry
 * stays pending only when delivery throws, and it is removed once it has been handled or has
 * become ineligible.
 */
package rs.welnebex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Map;

import org.json.JSONObject;

final class AdminNoticePush {
    private static SharedPreferences pending(Context context) {
        return context.getSharedPreferences("welnebex_pending_admin_notices", Context.MODE_PRIVATE);
    }

    static void clear(Context context) { pending(context).edit().clear().commit(); }

    static void receive(Context context, Map<String, String> data) {
        Store store = new Store(context);
        try {
            // These three values come straight from the push payload and are checked by
            // PushPlan.accepts before anything is stored.
            String userId = data.get("user_id"), eventId = data.get("event_id"), expiresAt = data.get("expires_at");
            synchronized (Cloud.LOCK) {
                if (!PushPlan.accepts(store.account(), data) || !PushNotifications.allowed(context)
                        || store.sent("push:" + eventId, "delivered")) return;
                // commit writes the pending entry before delivery starts, so it is not lost if the
                // immediate attempt fails.
                pending(context).edit().putString(userId + "/" + eventId, expiresAt).commit();
            }
            SyncJobs.ensure(context, true);
            deliver(context, store, userId, eventId, expiresAt);
        } finally {
            store.close();
        }
    }

    /**
     * Returns true when at least one entry hit an exception and is still pending. Keys that do not
     * split into two ids accepted by PushPlan.uuid, and non-string values, are dropped without an
     * attempt.
     */
    static boolean drain(Context context, Store store) {
        boolean retry = false;
        for (Map.Entry<String, ?> entry : pending(context).getAll().entrySet()) {
            String[] parts = entry.getKey().split("/", -1);
            if (parts.length != 2 || !PushPlan.uuid(parts[0]) || !PushPlan.uuid(parts[1])
                    || !(entry.getValue() instanceof String)) {
                pending(context).edit().remove(entry.getKey()).apply();
                continue;
            }
            retry |= !deliver(context, store, parts[0], parts[1], (String) entry.getValue());
        }
        return retry;
    }

    private static boolean eligible(Context context, Store store, String userId, String eventId, String expiresAt) {
        // An entry stays wanted only if it is still pending, belongs to the signed-in account, has
        // not expired, notifications are allowed, and the event has not been shown yet.
        return pending(context).contains(userId + "/" + eventId) && userId.equals(store.account())
            && PushPlan.validUntil(expiresAt) && PushNotifications.allowed(context)
            && !store.sent("push:" + eventId, "delivered");
    }

    /**
     * Class-level synchronization allows one delivery at a time. It returns false only on an
     * exception, leaving the entry pending for drain.
     */
    private static synchronized boolean deliver(Context context, Store store, String userId, String eventId, String expiresAt) {
        String key = userId + "/" + eventId;
        try {
            synchronized (Cloud.LOCK) {
                if (!eligible(context, store, userId, eventId, expiresAt)) {
                    pending(context).edit().remove(key).apply();
                    // Ineligible entries are discarded and count as handled, so they are not
                    // retried.
                    return true;
                }
            }
            Cloud cloud = new Cloud(context, store);
            // The network call runs outside Cloud.LOCK, so eligibility is checked again afterwards
            // in case the account or state changed during the request.
            Object response = Cloud.http("/rest/v1/rpc/gazda_admin_notice_content", "POST",
                new JSONObject().put("event_id", eventId), cloud.token(userId));
            synchronized (Cloud.LOCK) {
                if (response instanceof JSONObject && eligible(context, store, userId, eventId, expiresAt)) {
                    JSONObject object = (JSONObject) response;
                    String title = object.optString("title", ""), body = object.optString("body", "");
                    if (PushPlan.adminContent(userId, eventId, object.optString("userId"), object.optString("id"),
                            object.optString("kind"), title, body)) {
                        show(context, userId, eventId, title, body);
                        store.markSent("push:" + eventId, "delivered");
                    }
                }
                // The entry is removed even when the content fails validation, so a bad response
                // is not fetched again.
                pending(context).edit().remove(key).commit();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void show(Context context, String userId, String eventId, String title, String body) {
        String tag = "push:" + eventId;
        Intent open = new Intent(context, MainActivity.class)
            .setData(Uri.parse("welnebex://account/" + eventId))
            .putExtra("pushUser", userId).putExtra("recordId", eventId)
            .putExtra("kind", "push_admin_notice")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same id derived from the tag is used as the request code here and as the
        // notification id. This keeps each event's intent and notification separate, and a repeat
        // for the same event replaces the earlier one.
        PendingIntent intent = PendingIntent.getActivity(context, Reminders.id(tag), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, PushNotifications.CHANNEL)
            .setSmallIcon(R.drawable.ic_notify).setColor(0xFF18654C).setContentTitle(title)
            .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        context.getSystemService(NotificationManager.class).notify(tag, Reminders.id(tag), notification);
    }
}
