/*
 * Runs a three-step password reset through an injected Transport and clock. request sends a
 * recovery code to an address, verify exchanges that address and code for a short-lived access
 * token, and change sets the new password with that token. Each step relies on state the previous
 * one left: email after request, then accessToken, userId and validUntil after verify. clear
 * resets that state but keeps lastRequest, so the one-minute resend limit survives. friendly turns
 * service errors into user messages.
 */
package rs.welnebex.app;

import java.util.Locale;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class PasswordRecovery {
    interface Transport {
        Object send(String path, String method, JSONObject body, String token) throws Exception;
    }

    static final class ServiceError extends Exception {
        final int status;
        final String code;

        ServiceError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Completion {
        final String userId;
        final String email;

        Completion(String userId, String email) {
            this.userId = userId;
            this.email = email;
        }
    }

    final Transport transport;
    final LongSupplier clock;
    private String email = "";
    private String accessToken = "";
    private String userId = "";
    private long validUntil = 0L;
    /**
     * Starts one minute in the past so a first request at clock time 0 passes: 0 - (-60000) =
     * 60000, which is not below the limit.
     */
    private long lastRequest = -60_000L;

    PasswordRecovery(Transport transport, LongSupplier clock) {
        this.transport = transport;
        this.clock = clock;
    }

    static String email(String value) throws Exception {
        // Addresses are trimmed and lower-cased so request and verify compare the same form, and
        // the length cap is 254 characters.
        String address = value.trim().toLowerCase(Locale.ROOT);
        if (address.length() > 254 || !address.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
            throw new Exception("Unesite ispravnu mejl adresu svog WelneBex naloga.");
        }
        return address;
    }

    synchronized void clear() {
        email = "";
        accessToken = "";
        userId = "";
        validUntil = 0L;
    }

    synchronized void request(String value) throws Exception {
        String address = email(value);
        long now = clock.getAsLong();
        if (now - lastRequest < 60_000L) {
            throw new Exception("Sačekajte minut pre slanja novog koda.");
        }
        // State is cleared and the time recorded before sending, so a failed send still starts the
        // cooldown and leaves no email for verify to accept.
        clear();
        lastRequest = now;
        try {
            transport.send("/auth/v1/recover", "POST", new JSONObject().put("email", address), null);
            email = address;
        } catch (ServiceError error) {
            throw friendly(error, "send");
        }
    }

    synchronized void verify(String value, String tokenValue) throws Exception {
        String address = email(value);
        // Whitespace anywhere in the code is removed, so a pasted "123 456" is read as 123456.
        String otp = tokenValue.replaceAll("\\s", "");
        if (!address.equals(email)) {
            throw new Exception("Najpre zatražite kod za ovu mejl adresu.");
        }
        if (!otp.matches("[0-9]{6,10}")) {
            throw new Exception("Unesite ceo brojčani kod iz poslednjeg mejla.");
        }
        // Any earlier token is dropped before the call, so a failed verify leaves nothing for
        // change to use.
        accessToken = "";
        userId = "";
        validUntil = 0L;
        try {
            JSONObject response = (JSONObject) transport.send("/auth/v1/verify", "POST",
                new JSONObject().put("email", address).put("token", otp).put("type", "recovery"), null);
            JSONObject user = response.getJSONObject("user");
            String token = response.optString("access_token");
            String id = user.optString("id");
            if (token.isEmpty() || id.isEmpty() || !address.equalsIgnoreCase(user.optString("email"))) {
                throw new Exception("Potvrda naloga nije uspela. Zatražite novi kod.");
            }
            // expires_in is in seconds, capped at 600 and defaulting to 600 when missing, so a
            // response of 3600 still gives validUntil = now + 600000 ms.
            long lifetime = Math.min(600L, response.optLong("expires_in", 600L));
            if (lifetime <= 0L) {
                throw new Exception("Potvrda je istekla. Zatražite novi kod.");
            }
            accessToken = token;
            userId = id;
            validUntil = clock.getAsLong() + lifetime * 1_000L;
        } catch (ServiceError error) {
            throw friendly(error, "verify");
        }
    }

    synchronized Completion change(String password, String repeated) throws Exception {
        if (password.length() < 8 || password.length() > 256) {
            throw new Exception("Nova šifra treba da ima od 8 do 256 znakova.");
        }
        if (!password.equals(repeated)) {
            throw new Exception("Unete šifre se ne podudaraju.");
        }
        // The local checks run before any network call, and a missing or expired token clears all
        // state so the user must start over.
        if (accessToken.isEmpty() || clock.getAsLong() >= validUntil) {
            clear();
            throw new Exception("Potvrda je istekla. Zatražite novi kod.");
        }
        // The token is copied because clear below empties the field, but logout still needs it.
        String token = accessToken;
        try {
            transport.send("/auth/v1/user", "PUT",
                new JSONObject().put("password", password), token);
            Completion completion = new Completion(userId, email);
            clear();
            try {
                transport.send("/auth/v1/logout?scope=local", "POST", new JSONObject(), token);
            } catch (Exception ignored) {
                // Šifra je već promenjena; neuspela odjava se zanemaruje.
            }
            return completion;
        } catch (ServiceError error) {
            // Only 401 and 403 discard the token. Other service errors, and the connection
            // failures below, keep the state so change can be retried until validUntil.
            if (error.status == 401 || error.status == 403) clear();
            throw friendly(error, "change");
        } catch (Exception error) {
            throw new Exception("Promena šifre nije potvrđena zbog prekida veze. Pokušajte prijavu novom šifrom ili ponovite oporavak.");
        }
    }

    static Exception friendly(ServiceError error, String phase) {
        // The checks run in order: rate limiting and known error codes take priority over the
        // phase, then send and verify get their phase messages, and change falls back on the
        // status. code is read with contains and equals, so it is expected to be non-null.
        if (error.status == 429 || error.code.contains("rate_limit")) {
            return new Exception("Previše pokušaja ili je dostignut limit mejlova. Sačekajte i pokušajte kasnije.");
        }
        if (error.code.equals("weak_password")) {
            return new Exception("Izaberite jaču šifru: najmanje 8 znakova, uz slova, brojeve i znakove.");
        }
        if (error.code.equals("same_password")) {
            return new Exception("Nova šifra treba da bude drugačija od trenutne.");
        }
        if (error.code.equals("captcha_failed")) {
            return new Exception("Server zahteva dodatnu proveru. Obratite se WelneBex podršci.");
        }
        if (phase.equals("send")) {
            return new Exception("Mejl trenutno nije moguće poslati. Pokušajte kasnije ili se obratite WelneBex podršci.");
        }
        if (phase.equals("verify")) {
            return new Exception("Kod je neispravan, iskorišćen ili je istekao. Unesite poslednji kod ili zatražite novi.");
        }
        if (error.status == 401 || error.status == 403) {
            return new Exception("Potvrda je istekla. Zatražite novi kod.");
        }
        return new Exception("Promena šifre nije potvrđena. Pokušajte prijavu novom šifrom ili ponovite oporavak.");
    }
}
