/*
 * Robolectric checks that drive the push, payment and admin paths through AppTest's signed-in
 * session and its in-memory cloud. The push helper turns key/value pairs into a JSON payload for
 * Launcher.push. titles then shows what became a notification, while ok and error read back bridge
 * calls. Pushes that only announce content are later filled in by Launcher.job from cloud.notices.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** J13 to J15: push, payment requests and notices, admin actions. */
public class PushJobsTest extends AppTest {
    /**
     * Arguments alternate key, value; an odd count would index past the end.
     */
    static void push(String... pairs) throws Exception {
        JSONObject data = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
        Launcher.push(data);
    }

    /**
     * pushStatus turns registered only after Launcher.token, and the stored device pairs the
     * signed-in user with that token.
     */
    @Test public void tokenIsRegisteredAndPushesBecomeNotifications() throws Exception {
        String user = signIn("milan@example.com", false);
        assertFalse(((JSONObject) ok("pushStatus", "{}")).getBoolean("registered"));
        Launcher.token("fcm-1");
        assertTrue(((JSONObject) ok("pushStatus", "{}")).getBoolean("registered"));
        JSONObject device = cloud.devices.values().iterator().next();
        assertEquals(user + " fcm-1", device.getString("userId") + " " + device.getString("token"));

        // A repeated event_id is shown once, and a push for another user is dropped, so one title
        // remains.
        String event = UUID.randomUUID().toString();
        push("user_id", user, "event_id", event, "kind", "account_activated");
        push("user_id", user, "event_id", event, "kind", "account_activated");
        push("user_id", UUID.randomUUID().toString(), "event_id", UUID.randomUUID().toString(), "kind", "self_test");
        assertEquals("WelneBex · nalog je aktiviran\n", titles());
    }

    /**
     * An admin_notice push carries no text, so nothing is shown until the notice exists in
     * cloud.notices and Launcher.job runs.
     */
    @Test public void adminNoticesWaitInTheQueueUntilTheirContentArrives() throws Exception {
        String user = signIn("milan@example.com", false);
        String event = UUID.randomUUID().toString(), expires = Instant.now().plusSeconds(3600).toString();
        push("user_id", user, "event_id", event, "kind", "admin_notice", "expires_at", expires);
        assertEquals("", titles());
        cloud.notices.put(event, new JSONObject().put("id", event).put("userId", user).put("kind", "admin_notice").put("title", "Obaveštenje").put("body", "Uplata je stigla."));
        Launcher.job();
        assertEquals("Obaveštenje\n", titles());
        assertEquals(1, ((JSONArray) ok("notices", "{}")).length());
    }

    /**
     * A request is stored as pending for the signed-in user and listed back by id. After logout
     * the list asks for sign-in.
     */
    @Test public void paymentRequestsAreSentAndListed() throws Exception {
        String user = signIn("milan@example.com", false);
        JSONObject request = (JSONObject) ok("paymentRequest", "{'months':12,'amount':6000}");
        assertEquals("pending " + user + " 12", request.getString("status") + " " + request.getString("userId") + " " + request.getInt("months"));
        assertEquals(request.getString("id"), ((JSONArray) ok("paymentRequests", "{}")).getJSONObject(0).getString("id"));
        ok("logout", "{}");
        assertEquals("Prijavite se da nastavite.", error("paymentRequests", "{}"));
    }

    /**
     * Two accounts exist. Admin calls are refused until isAdmin is set, after which search matches
     * by the given text.
     */
    @Test public void adminActionsNeedAnAdmin() throws Exception {
        signIn("other@example.com", false);
        ok("logout", "{}");
        signIn("milan@example.com", false);
        assertEquals("Administracija nije dostupna.", error("adminUsers", "{'search':''}"));
        cloud.user("milan@example.com").access.put("isAdmin", true);
        assertEquals(2, ((JSONArray) ok("adminUsers", "{'search':'example'}")).length());
        String other = ((JSONArray) ok("adminUsers", "{'search':'other'}")).getJSONObject(0).getString("id");
        ok("adminSendNotice", new JSONObject().put("targetUser", other).put("clientId", "c1").put("title", "Naslov").put("body", "Tekst"));
        // Approval is refused with a license-server message, and an unknown admin action gets its
        // own error. A delete leaves one account.
        assertEquals("Licencni server ne menja pristup.", error("adminApprove", new JSONObject().put("userId", other)));
        assertEquals("Nepoznata administratorska radnja.", error("adminNothing", "{}"));
        ok("adminDelete", new JSONObject().put("userId", other).put("action", "delete"));
        assertEquals(1, ((JSONArray) ok("adminUsers", "{'search':''}")).length());
    }
}
