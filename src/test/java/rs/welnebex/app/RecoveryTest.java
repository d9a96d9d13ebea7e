/*
 * Exercises PasswordRecovery and EmailConfirmation against a scripted transport and clock. The
 * transport logs each call as "method path token" into sent, then throws answer if it is an
 * Exception and otherwise returns it. Each test sets answer just before a step to choose the
 * service's reply. The clock lambda reads the now field on every call, so adding milliseconds to
 * now moves time for both classes.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static rs.welnebex.app.AppTest.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** PasswordRecovery and EmailConfirmation: their steps, waits and the errors they show. */
public class RecoveryTest {
    /**
     * The starting value is arbitrary; only the differences added later matter.
     */
    long now = 1_000_000;
    final List<String> sent = new ArrayList<>();
    Object answer = new JSONObject();

    /**
     * Because answer is read at call time, reassigning it between steps changes the very next
     * reply.
     */
    final PasswordRecovery.Transport transport = (path, method, body, token) -> {
        sent.add(method + " " + path + " " + token);
        if (answer instanceof Exception) throw (Exception) answer;
        return answer;
    };

    /**
     * The third argument is never asserted; messages shown to the user come from the status, the
     * code and the step.
     */
    static PasswordRecovery.ServiceError failure(int status, String code) {
        return new PasswordRecovery.ServiceError(status, code, "x");
    }

    /**
     * Returns the message of whatever the step throws; assertThrows fails the test if the step
     * completes instead.
     */
    String message(ThrowingRunnable step) {
        return assertThrows(Exception.class, step::run).getMessage();
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void recoveryGoesFromCodeToTokenToNewPassword() throws Exception {
        PasswordRecovery recovery = new PasswordRecovery(transport, () -> now);
        // The address is given with spaces and capitals and is accepted. The immediate second
        // request is then refused because no time has passed.
        recovery.request(" Milan@Example.com ");
        assertEquals("Sačekajte minut pre slanja novog koda.", message(() -> recovery.request("milan@example.com")));
        assertEquals("Unesite ceo brojčani kod iz poslednjeg mejla.", message(() -> recovery.verify("milan@example.com", "12345")));
        answer = json("{'access_token':'t','expires_in':900,'user':{'id':'u','email':'MILAN@example.com'}}");
        recovery.verify("milan@example.com", "123 456");
        // 600 000 ms after verify, the change is refused as expired. A further 60 000 ms later a
        // new request is allowed again.
        now += 600_000;
        assertEquals("Potvrda je istekla. Zatražite novi kod.", message(() -> recovery.change("nova12345", "nova12345")));
        now += 60_000;
        recovery.request("milan@example.com");
        recovery.verify("milan@example.com", "654321");
        PasswordRecovery.Completion done = recovery.change("nova12345", "nova12345");
        // The email comes back lowercased even though the service answered in capitals.
        assertEquals("u milan@example.com", done.userId + " " + done.email);
        // Completing ends the recovery session with a local logout that carries token t. The
        // following change is then refused, so a verification is used only once.
        assertEquals("POST /auth/v1/logout?scope=local t", sent.get(sent.size() - 1));
        assertEquals("Potvrda je istekla. Zatražite novi kod.", message(() -> recovery.change("nova12345", "nova12345")));
    }

    @Test public void recoveryErrorsAreMappedByCodeThenByStep() throws Exception {
        PasswordRecovery recovery = new PasswordRecovery(transport, () -> now);
        answer = failure(400, "over_email_send_rate_limit");
        // The rate-limit code picks its own message regardless of step. The later 500 gets the
        // message of the request step.
        assertEquals("Previše pokušaja ili je dostignut limit mejlova. Sačekajte i pokušajte kasnije.", message(() -> recovery.request("milan@example.com")));
        now += 60_000;
        answer = failure(500, "unexpected");
        assertEquals("Mejl trenutno nije moguće poslati. Pokušajte kasnije ili se obratite WelneBex podršci.", message(() -> recovery.request("milan@example.com")));
        // The failed request does not count, so verify asks for a request first.
        assertEquals("Najpre zatražite kod za ovu mejl adresu.", message(() -> recovery.verify("milan@example.com", "123456")));
        now += 60_000;
        answer = new JSONObject();
        recovery.request("milan@example.com");
        answer = json("{'access_token':'t','expires_in':0,'user':{'id':'u','email':'milan@example.com'}}");
        // expires_in 0 makes the session expire immediately. An answer for another address is
        // refused even though it carries a token.
        assertEquals("Potvrda je istekla. Zatražite novi kod.", message(() -> recovery.verify("milan@example.com", "123456")));
        answer = json("{'access_token':'t','user':{'id':'u','email':'other@example.com'}}");
        assertEquals("Potvrda naloga nije uspela. Zatražite novi kod.", message(() -> recovery.verify("milan@example.com", "123456")));
        answer = json("{'access_token':'t','user':{'id':'u','email':'milan@example.com'}}");
        recovery.verify("milan@example.com", "123456");
        answer = failure(422, "same_password");
        assertEquals("Nova šifra treba da bude drugačija od trenutne.", message(() -> recovery.change("nova12345", "nova12345")));
        answer = failure(500, "unexpected");
        assertEquals("Promena šifre nije potvrđena. Pokušajte prijavu novom šifrom ili ponovite oporavak.", message(() -> recovery.change("nova12345", "nova12345")));
        answer = failure(401, "bad_jwt");
        // A 401 is reported as expiry. The next change, even with a success answer, is still
        // refused as expired.
        assertEquals("Potvrda je istekla. Zatražite novi kod.", message(() -> recovery.change("nova12345", "nova12345")));
        answer = new JSONObject();
        assertEquals("Potvrda je istekla. Zatražite novi kod.", message(() -> recovery.change("nova12345", "nova12345")));
        // "kratka" has 6 characters, below the 8 to 256 range in the message.
        assertEquals("Nova šifra treba da ima od 8 do 256 znakova.", message(() -> recovery.change("kratka", "kratka")));
    }

    @Test public void confirmationChecksTheConfirmedAddressAndEndsItsSession() throws Exception {
        EmailConfirmation confirmation = new EmailConfirmation(transport, () -> now);
        answer = failure(429, "over_email_send_rate_limit");
        // The first resend fails with 429. The second is still refused with the minute wait, so
        // the wait starts even after a failed send.
        assertEquals("Sačekajte pre slanja novog koda.", message(() -> confirmation.resend("milan@example.com")));
        assertEquals("Sačekajte minut pre slanja novog koda.", message(() -> confirmation.resend("milan@example.com")));
        answer = json("{'access_token':'t','user':{'email':'milan@example.com','email_confirmed_at':null}}");
        // A null email_confirmed_at fails the confirmation, and the session it opened is still
        // logged out with token t.
        assertEquals("Potvrda mejla nije uspela. Zatražite novi kod.", message(() -> confirmation.verify("milan@example.com", "123456")));
        assertEquals("POST /auth/v1/logout?scope=local t", sent.get(sent.size() - 1));
        answer = json("{'access_token':'t','user':{'email':'MILAN@example.com','email_confirmed_at':'2026-01-01T00:00:00Z'}}");
        confirmation.verify("milan@example.com", "123456");
        answer = failure(403, "otp_expired");
        assertEquals("Kod nije ispravan ili je istekao. Zatražite novi kod.", message(() -> confirmation.verify("milan@example.com", "123456")));
        answer = failure(429, "over_request_rate_limit");
        assertEquals("Previše pokušaja. Sačekajte pa pokušajte ponovo.", message(() -> confirmation.verify("milan@example.com", "123456")));
    }
}
