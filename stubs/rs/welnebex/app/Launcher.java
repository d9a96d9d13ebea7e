/*
 * The host's side, standing in for an Android phone: boots Robolectric, gives the app what a device and
 * the outside services give it (the keystore, Firebase's start, the cloud and forecast stand-ins), starts
 * MainActivity and reads lines from standard input: "<action> <json>" calls the bridge as the page does;
 * push, token, boot, alarm, job, pick, get, open, tap, notifications, mail and recreate do what a phone,
 * FCM or the user would. It prints each answer on its own line and ends at the end of input.
 */
package rs.welnebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import rs.welnebex.stubs.AndroidKeyStore;
import rs.welnebex.stubs.GazdaCloud;

public final class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What a device and the outside services give the app before it starts; answers the cloud stand-in. */
    public static GazdaCloud host() throws Exception {
        AndroidKeyStore.install();
        GazdaCloud cloud = GazdaCloud.start();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return cloud;
    }

    /** Lets the app's background work and the main thread's queue run to their end. */
    public static void settle() throws Exception {
        Cloud.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page request as the WebView hands it to its client. */
    public static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Delivers a message or a new token to GazdaMessagingService as FCM does. */
    static void fcm(Intent intent) throws Exception {
        ServiceController<GazdaMessagingService> service = Robolectric.buildService(GazdaMessagingService.class).create();
        service.get().handleIntent(intent);
        service.destroy();
        settle();
    }

    /** A data message, its values as strings, as FCM hands it to the app. */
    public static void push(JSONObject data) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) { String key = keys.next(); intent.putExtra(key, data.getString(key)); }
        fcm(intent);
    }

    /** A new registration token, as FCM hands it to the app. */
    public static void token(String token) throws Exception {
        fcm(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /** Passes a page request through the activity's WebView client. */
    public static WebResourceResponse intercept(MainActivity activity, String url, boolean mainFrame) {
        return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request(url, "GET", mainFrame));
    }

    /** Answers the document picker the app opened as the user would, with a file or (null) by backing out; tells the outcome. */
    public static String pick(Activity activity, File file) {
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult picker;
        // Other starts (a notification's start of MainActivity) are queued here too; they are passed over.
        do picker = screen.getNextStartedActivityForResult();
        while (picker != null && !Intent.ACTION_CREATE_DOCUMENT.equals(picker.intent.getAction()));
        if (picker == null) return "no picker open";
        if (file == null) screen.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        else {
            Uri uri = Uri.fromFile(file.getAbsoluteFile());
            shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try { return new FileOutputStream(uri.getPath()); } catch (Exception error) { throw new IllegalStateException(error); }
            });
            screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return "picker (" + picker.intent.getStringExtra(Intent.EXTRA_TITLE) + "): " + ShadowToast.getTextOfLatestToast();
    }

    /** Runs the scheduled sync job as JobScheduler would; a finished one-off job leaves the schedule. */
    public static String job() throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo pending = scheduler.getPendingJob(SyncJobs.PENDING), info = pending != null ? pending : scheduler.getPendingJob(SyncJobs.PERIODIC);
        if (info == null) return "no job";
        ServiceController<SyncJobService> service = Robolectric.buildService(SyncJobService.class).create();
        service.get().onStartJob(new JobParameters(null, null, info.getId(), new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
        settle();
        boolean reschedule = shadowOf(service.get()).getIsRescheduleNeeded();
        if (!info.isPeriodic() && !reschedule) scheduler.cancel(info.getId());
        service.destroy();
        return "job " + info.getId() + " finished=" + shadowOf(service.get()).getIsJobFinished() + " reschedule=" + reschedule;
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        ActivityController<MainActivity> controller;
        GazdaCloud cloud;

        @Test public void run() throws Exception {
            cloud = host();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                String[] words = line.trim().split("\\s+", 2);
                String answer;
                try { answer = command(words[0], words.length > 1 ? words[1] : ""); } catch (Exception error) { answer = "error: " + error; }
                System.out.println(answer);
            }
        }

        String command(String command, String rest) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            MainActivity activity = controller.get();
            switch (command) {
                case "push": case "token":
                    if (command.equals("push")) push(new JSONObject(rest)); else token(rest);
                    return command + " delivered; " + notifications(app);
                case "boot":
                    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                    settle();
                    return "booted; jobs " + app.getSystemService(JobScheduler.class).getAllPendingJobs().size() + ", alarm " + alarm(app);
                case "alarm": {
                    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                    if (next == null) return "no alarm";
                    alarms.fireAlarm(next);
                    settle();
                    return "alarm fired; " + notifications(app);
                }
                case "job": return job();
                case "pick": return pick(activity, rest.isEmpty() ? null : new File(rest));
                case "get": {
                    WebResourceResponse response = intercept(activity, rest, false);
                    if (response == null) return "passed to the WebView";
                    return response.getStatusCode() + " " + response.getReasonPhrase() + " " + response.getMimeType() + " " + response.getResponseHeaders()
                        + (response.getData() == null ? "" : " " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
                }
                case "open": {
                    shadowOf(app).clearNextStartedActivities();
                    shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, request(rest, "GET", true));
                    Intent started = shadowOf(app).getNextStartedActivity();
                    return started == null ? "stays in the app" : started.getAction() + " " + started.getData();
                }
                case "tap": {
                    StatusBarNotification[] shown = app.getSystemService(NotificationManager.class).getActiveNotifications();
                    if (shown.length == 0) return "no notification";
                    StatusBarNotification newest = Arrays.stream(shown).max(Comparator.comparingLong(StatusBarNotification::getPostTime)).get();
                    newest.getNotification().contentIntent.send();
                    controller.newIntent(shadowOf(app).getNextStartedActivity());
                    return activity.call("opened", "{}");
                }
                case "notifications": return notifications(app);
                case "mail": return String.join("\n", cloud.outbox);
                case "recreate":
                    controller.recreate();
                    return "recreated";
            }
            String answer = activity.call(command, rest);
            settle();
            return answer;
        }
    }

    static String alarm(Application app) {
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        return next == null ? "none" : Instant.ofEpochMilli(next.triggerAtTime).toString();
    }

    static String notifications(Application app) {
        StringBuilder out = new StringBuilder("notifications:");
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications())
            out.append(" [").append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                .append(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append("]");
        return out.toString();
    }
}
