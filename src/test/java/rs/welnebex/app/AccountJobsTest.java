/*
 * Drives the account actions end to end through MainActivity's bridge with AppTest's helpers,
 * checking both replies and the cloud server object that AppTest keeps in cloud. The tests
 * register and sign in on the phone, register and confirm in the cloud, move a local account into
 * the cloud, take the first sync, log out, recover a password and read access status. Assertions
 * look at reply fields, error texts, and the server's outbox, sessions, devices and farms.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1 to J8: accounts on the phone and in the cloud, confirmation, recovery and access. */
public class AccountJobsTest extends AppTest {
    @Test public void localRegisterSignsInOnThisPhone() throws Exception {
        // The email comes back lower-cased, the phone normalised to the +381 form, and the reply
        // equals what profile returns.
        JSONObject profile = (JSONObject) ok("register", farmer("Milan@Example.com"));
        assertEquals("milan@example.com", profile.getString("email"));
        assertEquals("+381641234567", profile.getString("phone"));
        assertEquals("Gazdinstvo Petrović", profile.getString("farmName"));
        assertEquals(profile.toString(), ok("profile", "{}").toString());
        // The same email differing only in case is refused as a duplicate.
        assertEquals("Nalog sa tim mejlom, telefonom ili brojem gazdinstva već postoji na ovom uređaju.", error("register", farmer("milan@example.com")));
    }

    @Test public void localLoginLocksAfterFiveFailures() throws Exception {
        ok("register", farmer("milan@example.com"));
        ok("logout", "{}");
        // Login by phone accepts the 00381 prefix written with spaces and finds the stored +381
        // number.
        assertEquals("+381641234567", ((JSONObject) ok("login", json("{'mode':'phone','identifier':'00381 64 123 4567','password':'tajna1234'}"))).getString("phone"));
        // Five wrong passwords by farm id, written with a space inside, lock login, so a sixth try
        // with the right password still gets the lock-out text.
        for (int attempt = 0; attempt < 5; attempt++)
            assertEquals("Podaci za prijavu ili šifra nisu ispravni.", error("login", json("{'mode':'farm','identifier':'123 456','password':'pogresna'}")));
        assertEquals("Previše pokušaja. Pokušajte ponovo za minut.", error("login", json("{'mode':'farm','identifier':'123456','password':'tajna1234'}")));
    }

    @Test public void cloudRegisterAsksForConfirmationForFarmersAndVets() throws Exception {
        // Cloud registration trims and lower-cases the email and answers that confirmation is
        // required; the first outbox entry is the signup mail to that address.
        assertEquals(json("{'emailConfirmationRequired':true,'email':'milan@example.com'}").toString(), ok("cloudRegister", farmer(" Milan@example.com")).toString());
        assertTrue(cloud.outbox.get(0).startsWith("milan@example.com signup "));
        JSONObject vet = json("{'accountType':'veterinarian','email':'vet@example.com','password':'tajna1234','passwordConfirm':'tajna1234'}");
        // Without an invite code the veterinarian is refused; with one, its spaces are trimmed,
        // and after confirming and signing in vetCode reads VET-7.
        assertEquals("Proverite mejl, pozivni kod i ponovljenu šifru.", error("cloudRegister", vet));
        ok("cloudRegister", vet.put("inviteCode", " VET-7 "));
        ok("confirmVerify", new JSONObject().put("email", "vet@example.com").put("code", code("vet@example.com")));
        JSONObject profile = (JSONObject) ok("cloudLogin", json("{'mode':'email','identifier':'vet@example.com','password':'tajna1234'}"));
        assertEquals("VET-7", profile.getString("vetCode"));
        assertTrue(((JSONObject) ok("access", "{}")).getBoolean("isVeterinarian"));
    }

    @Test public void emailConfirmationChecksTheMailedCode() throws Exception {
        ok("cloudRegister", farmer("milan@example.com"));
        String login = "{'mode':'email','identifier':'milan@example.com','password':'tajna1234'}";
        // Login before confirmation is refused, a second resend inside the minute is refused, and
        // a code containing letters is rejected before any comparison.
        assertEquals("Potvrdite mejl adresu, pa se prijavite.", error("cloudLogin", json(login)));
        ok("confirmResend", "{'email':'milan@example.com'}");
        assertEquals("Sačekajte minut pre slanja novog koda.", error("confirmResend", "{\"email\":\"milan@example.com\"}"));
        assertEquals("Unesite ceo brojčani kod iz poslednjeg mejla.", error("confirmVerify", "{\"email\":\"milan@example.com\",\"code\":\"12ab\"}"));
        // Picks a six-digit code that surely differs from the mailed one.
        String wrong = code("milan@example.com").equals("000000") ? "111111" : "000000";
        assertEquals("Kod nije ispravan ili je istekao. Zatražite novi kod.", error("confirmVerify", new JSONObject().put("email", "milan@example.com").put("code", wrong)));
        // The right code is accepted with a space in the middle.
        ok("confirmVerify", new JSONObject().put("email", "milan@example.com").put("code", code("milan@example.com").substring(0, 3) + " " + code("milan@example.com").substring(3)));
        ok("cloudLogin", json(login));
    }

    @Test public void cloudLoginTakesOverTheLocalAccountAndKeepsTheSessionEncrypted() throws Exception {
        // A local account and a draft exist first; the cloud login yields a different id yet keeps
        // the draft.
        String localId = ((JSONObject) ok("register", farmer("milan@example.com"))).getString("id");
        ok("saveDraft", new JSONObject().put("key", "cow:new").put("data", "{\"name\":\"Milka\"}"));
        String id = signIn("milan@example.com", false);
        assertNotEquals(localId, id);
        assertEquals("{\"name\":\"Milka\"}", ok("draft", "{'key':'cow:new'}"));
        // The stored session is two Base64 parts joined by a colon and contains none of the
        // server's token strings.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("cloud_sessions", Context.MODE_PRIVATE).getString(id, "");
        assertTrue(stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        for (String token : cloud.sessions.keySet()) assertFalse(stored.contains(token));
        assertTrue(((JSONObject) ok("cloudStatus", "{}")).getBoolean("linked"));
    }

    @Test public void cloudLoginRefusesALocalAccountWithAnotherPassword() throws Exception {
        // A local account with another password blocks taking over the cloud account with the same
        // email.
        ok("register", farmer("milan@example.com").put("password", "druga1234").put("passwordConfirm", "druga1234"));
        registered("milan@example.com");
        assertEquals("Postojeći lokalni nalog ima drugu šifru ili broj gazdinstva. Najpre sačuvajte rezervnu kopiju starog naloga.",
            error("cloudLogin", json("{'mode':'email','identifier':'milan@example.com','password':'tajna1234'}")));
    }

    @Test public void firstSyncTakesTheServerDocument() throws Exception {
        registered("milan@example.com");
        paid("milan@example.com");
        JSONObject farm = cloud.farms.values().iterator().next();
        // A record is put into the server document at version 4 before login, so the first sync
        // must bring it down and leave nothing pending.
        farm.put("version", 4).getJSONObject("document").getJSONArray("records").put(json("{'id':'c1','kind':'cow','name':'Milka','updatedAt':1}"));
        ok("cloudLogin", json("{'mode':'email','identifier':'milan@example.com','password':'tajna1234'}"));
        assertEquals("Milka", ((org.json.JSONArray) ok("records", "{}")).getJSONObject(0).getString("name"));
        assertFalse(((JSONObject) ok("cloudStatus", "{}")).getBoolean("pending"));
    }

    @Test public void logoutClearsTheSessionHereAndOnTheServer() throws Exception {
        signIn("milan@example.com", false);
        // One push token makes one server device, and logout must remove that device as well as
        // the session.
        Launcher.token("fcm-1");
        assertEquals(1, cloud.devices.size());
        ok("logout", "{}");
        assertTrue(cloud.sessions.isEmpty());
        assertTrue(cloud.devices.isEmpty());
        // After logout access reads unknown, and cloudStatus fails until the user signs in again.
        assertEquals("unknown", ((JSONObject) ok("access", "{}")).getString("status"));
        assertEquals("Prijavite se da nastavite.", error("cloudStatus", "{}"));
    }

    @Test public void passwordRecoveryChangesTheCloudAndTheLocalPassword() throws Exception {
        signIn("milan@example.com", false);
        ok("logout", "{}");
        ok("recoveryRequest", "{'email':'milan@example.com'}");
        // Verifying for an address without a pending request is refused.
        assertEquals("Najpre zatražite kod za ovu mejl adresu.", error("recoveryVerify", "{\"email\":\"other@example.com\",\"code\":\"123456\"}"));
        ok("recoveryVerify", new JSONObject().put("email", "milan@example.com").put("code", code("milan@example.com")));
        assertEquals("Unete šifre se ne podudaraju.", error("recoveryChange", "{\"password\":\"nova12345\",\"passwordConfirm\":\"nova54321\"}"));
        // Matching passwords answer true; after that the old password fails in the cloud, while
        // the new one works both on the phone and in the cloud.
        assertEquals(true, ok("recoveryChange", "{'password':'nova12345','passwordConfirm':'nova12345'}"));
        assertEquals("Podaci za prijavu ili šifra nisu ispravni.", error("cloudLogin", json("{'mode':'email','identifier':'milan@example.com','password':'tajna1234'}")));
        ok("login", json("{'mode':'email','identifier':'milan@example.com','password':'nova12345'}"));
        ok("cloudLogin", json("{'mode':'email','identifier':'milan@example.com','password':'nova12345'}"));
    }

    @Test public void accessStatusCarriesItsMessage() throws Exception {
        // Signed out, the message is the same text AccessPlan gives the verify status.
        assertEquals("Povežite telefon sa internetom da proverimo pristup vašem nalogu.", ((JSONObject) ok("access", "{}")).getString("message"));
        signIn("milan@example.com", false);
        JSONObject access = (JSONObject) ok("access", "{}");
        // Signed in without a paid range the account is registration_pending and inactive; after
        // paid and refreshAccess it reads active.
        assertEquals("registration_pending", access.getString("status"));
        assertFalse(access.getBoolean("active"));
        assertTrue(access.getString("message").startsWith("Vaša registracija je primljena."));
        paid("milan@example.com");
        assertEquals("active", ((JSONObject) ok("refreshAccess", "{}")).getString("status"));
        assertTrue(((JSONObject) ok("access", "{}")).getBoolean("active"));
    }
}
