/*
 * JUnit checks for PushPlan, the pure rules deciding which push payloads are accepted for the
 * signed-in user and how titles and bodies read. Each payload is a string map built from fixed
 * lowercase ids plus overriding pairs, so every case changes one field from an accepted base.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** PushPlan: which pushes the app accepts and how they read. */
public class PushPlanTest {
    /**
     * Both ids are lowercase UUIDs; USER is the signed-in account, and EVENT also serves as a
     * second, different user id.
     */
    static final String USER = "6f1c2a9e-8d1b-4c55-9a57-0b2f3e4d5c6a", EVENT = "0b2f3e4d-5c6a-4c55-9a57-6f1c2a9e8d1b";
    /**
     * Ten minutes ahead, so it is unexpired whenever the tests run.
     */
    static final String LATER = Instant.now().plusSeconds(600).toString();

    /**
     * Starts from user_id, event_id and kind; later pairs replace those keys.
     */
    static Map<String, String> push(String kind, String... pairs) {
        Map<String, String> data = new HashMap<>(Map.of("user_id", USER, "event_id", EVENT, "kind", kind));
        for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
        return data;
    }

    /**
     * The user id must match exactly, so upper case fails. The event_id must have the id shape,
     * unknown kinds fail, and registration_received also needs target_user_id.
     */
    @Test public void pushesMustAddressTheSignedInAccount() {
        assertTrue(PushPlan.accepts(USER, push("trial_3")));
        assertFalse(PushPlan.accepts(USER.toUpperCase(), push("trial_3")));
        assertFalse(PushPlan.accepts(USER, push("trial_3", "user_id", EVENT)));
        assertFalse(PushPlan.accepts(USER, push("trial_3", "event_id", "1")));
        assertFalse(PushPlan.accepts(USER, push("promo")));
        assertFalse(PushPlan.accepts(USER, push("registration_received")));
        assertTrue(PushPlan.accepts(USER, push("registration_received", "target_user_id", EVENT)));
    }

    /**
     * An admin_notice needs a future expires_at in a parseable form and must not carry a title.
     */
    @Test public void adminNoticesCarryNoTextAndMustBeUnexpired() {
        assertTrue(PushPlan.accepts(USER, push("admin_notice", "expires_at", LATER)));
        assertFalse(PushPlan.accepts(USER, push("admin_notice", "expires_at", LATER, "title", "x")));
        assertFalse(PushPlan.accepts(USER, push("admin_notice", "expires_at", Instant.now().minusSeconds(1).toString())));
        assertFalse(PushPlan.accepts(USER, push("admin_notice", "expires_at", "sutra")));
        // The body may be up to 500 characters, but not 501. A title of 100 emoji, each two UTF-16
        // chars, passes. A blank title, or content addressed to a different user, fails.
        assertTrue(PushPlan.adminContent(USER, EVENT, USER, EVENT, "admin_notice", "Naslov", "x".repeat(500)));
        assertFalse(PushPlan.adminContent(USER, EVENT, USER, EVENT, "admin_notice", "Naslov", "x".repeat(501)));
        assertTrue(PushPlan.adminContent(USER, EVENT, USER, EVENT, "admin_notice", "\uD83D\uDE00".repeat(100), "x"));
        assertFalse(PushPlan.adminContent(USER, EVENT, USER, EVENT, "admin_notice", " ", "x"));
        assertFalse(PushPlan.adminContent(USER, EVENT, EVENT, EVENT, "admin_notice", "Naslov", "x"));
    }

    /**
     * The vet revision must not have a leading zero, and the summary must be one line. Without
     * expires_at the push is refused.
     */
    @Test public void vetAndUpdatePushesAreChecked() {
        String[] vet = {"appointment_id", EVENT, "revision", "12", "summary", "Sutra u 9", "expires_at", LATER};
        assertTrue(PushPlan.accepts(USER, push("vet_appointment", vet)));
        assertFalse(PushPlan.accepts(USER, push("vet_appointment", vet[0], vet[1], "revision", "012", vet[4], vet[5], vet[6], vet[7])));
        assertFalse(PushPlan.accepts(USER, push("vet_appointment", vet[0], vet[1], vet[2], vet[3], "summary", "Sutra\nu 9", vet[6], vet[7])));
        assertFalse(PushPlan.accepts(USER, push("vet_appointment", vet[0], vet[1], vet[2], vet[3], vet[4], vet[5])));
        // version_code 30 is refused where 31 passes, and a two-part version_name is refused.
        String[] update = {"version_code", "31", "version_name", "1.4.12", "summary", "Novo", "expires_at", LATER};
        assertTrue(PushPlan.accepts(USER, push("app_update", update)));
        assertFalse(PushPlan.accepts(USER, push("app_update", "version_code", "30", update[2], update[3], update[4], update[5], update[6], update[7])));
        assertFalse(PushPlan.accepts(USER, push("app_update", update[0], update[1], "version_name", "1.4", update[4], update[5], update[6], update[7])));
    }

    /**
     * trial_1 and trial_expired share the same body text.
     */
    @Test public void titlesAndBodiesFollowTheKind() {
        assertEquals("WelneBex · još 3 dana probe", PushPlan.title("trial_3"));
        assertEquals("WelneBex · promena pristupa", PushPlan.title("access_updated"));
        assertEquals(PushPlan.body("trial_1"), PushPlan.body("trial_expired"));
        assertEquals("Pristup nalogu je promenjen. Otvori aplikaciju da proveriš stanje.", PushPlan.body("access_updated"));
    }
}
