package rs.welnebex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rs.welnebex.stubs.GazdaCloud;

/** Runs the app as the launcher does: the host set up, MainActivity started, its bridge called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final TimeZone ZONE = TimeZone.getDefault();
    GazdaCloud cloud;
    ActivityController<MainActivity> controller;

    @Before public void start() throws Exception {
        cloud = Launcher.host();
        cloud.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void stop() throws Exception {
        Launcher.settle();
        controller.destroy();
        TimeZone.setDefault(ZONE);
    }

    JSONObject call(String action, Object payload) throws Exception {
        JSONObject answer = new JSONObject(controller.get().call(action, String.valueOf(payload)));
        Launcher.settle();
        return answer;
    }

    Object ok(String action, Object payload) throws Exception {
        JSONObject answer = call(action, payload);
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        return answer.get("result");
    }

    String error(String action, Object payload) throws Exception {
        JSONObject answer = call(action, payload);
        assertFalse(answer.toString(), answer.getBoolean("ok"));
        return answer.getString("error");
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    static JSONObject farmer(String email) throws Exception {
        return json("{'firstName':'Milan','lastName':'Petrović','street':'Glavna','houseNumber':'5','town':'Šabac','farmId':'123456',"
            + "'phone':'064 123 4567','password':'tajna1234','passwordConfirm':'tajna1234'}").put("email", email);
    }

    /** The code of the newest mail the stand-in sent to this address. */
    String code(String email) {
        for (int index = cloud.outbox.size() - 1; index >= 0; index--)
            if (cloud.outbox.get(index).startsWith(email + " ")) return cloud.outbox.get(index).replaceAll(".* ", "");
        throw new AssertionError("no mail to " + email);
    }

    /** Registers a farmer in the cloud and confirms the mailed code. */
    void registered(String email) throws Exception {
        ok("cloudRegister", farmer(email));
        ok("confirmVerify", new JSONObject().put("email", email).put("code", code(email)));
    }

    /** Registers and confirms a farmer in the cloud and signs in; paid puts a paid range in by test code. Answers the cloud id. */
    String signIn(String email, boolean paid) throws Exception {
        registered(email);
        if (paid) paid(email);
        return ((JSONObject) ok("cloudLogin", json("{'mode':'email','password':'tajna1234'}").put("identifier", email))).getString("cloudUserId");
    }

    /** Test code alone may do this: the licence server itself never grants access. */
    void paid(String email) throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        cloud.user(email).access.put("startsOn", today.minusDays(2).toString()).put("paidThrough", today.plusDays(30).toString());
    }

    /** Moves the default zone so that the local clock reads the given hour now. */
    static void hour(int hour) {
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset < -10 ? offset + 24 : offset)));
    }

    static StatusBarNotification[] shown() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
    }

    static String titles() {
        StringBuilder out = new StringBuilder();
        for (StatusBarNotification note : shown()) out.append(note.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
        return out.toString();
    }
}
