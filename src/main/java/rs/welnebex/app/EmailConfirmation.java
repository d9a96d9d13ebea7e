/*
 * Sends and checks email signup codes through the PasswordRecovery transport. resend allows one
 * request per instance per 60 seconds on the injected clock. verify checks the code and the
 * returned user, then logs the short session out. Both methods are synchronized, so lastRequest is
 * read and written under one lock.
 */
package rs.welnebex.app;

import java.util.function.LongSupplier;

import org.json.JSONObject;

final class EmailConfirmation {
  /**
   * Starting at -60,000 lets the first resend pass even when the clock reads 0.
   */
  private long lastRequest = -60_000;
  private final PasswordRecovery.Transport transport;
  private final LongSupplier clock;

  EmailConfirmation(PasswordRecovery.Transport transport, LongSupplier clock) {
    this.transport = transport;
    this.clock = clock;
  }

  synchronized void resend(String email) throws Exception {
    String normalized = PasswordRecovery.email(email);
    long now = clock.getAsLong();
    if (now - lastRequest < 60_000) throw new Exception("Sačekajte minut pre slanja novog koda.");
    // The time is stored before sending, so a failed send still uses up the minute.
    lastRequest = now;
    try { transport.send("/auth/v1/resend", "POST", new JSONObject().put("type", "signup").put("email", normalized), null); }
    catch (PasswordRecovery.ServiceError failure) {
      throw new Exception(failure.status == 429 ? "Sačekajte pre slanja novog koda." : "Kod trenutno nije moguće poslati. Pokušajte kasnije ili se obratite podršci.");
    }
  }

  synchronized void verify(String email, String code) throws Exception {
    String normalized = PasswordRecovery.email(email), token = code.replaceAll("\\s", "");
    if (!token.matches("[0-9]{6,10}")) throw new Exception("Unesite ceo brojčani kod iz poslednjeg mejla.");
    String access = "";
    try {
      JSONObject session = (JSONObject) transport.send("/auth/v1/verify", "POST",
          new JSONObject().put("type", "signup").put("email", normalized).put("token", token), null);
      access = session.optString("access_token");
      JSONObject user = session.optJSONObject("user");
      // A JSON null may come back from optString as the text "null", so that value counts as
      // unconfirmed, just like an empty one.
      if (user == null || !normalized.equalsIgnoreCase(user.optString("email"))
          || user.optString("email_confirmed_at").isEmpty() || "null".equals(user.optString("email_confirmed_at")))
        throw new Exception("Potvrda mejla nije uspela. Zatražite novi kod.");
    } catch (PasswordRecovery.ServiceError failure) {
      throw new Exception(failure.status == 429 ? "Previše pokušaja. Sačekajte pa pokušajte ponovo." : "Kod nije ispravan ili je istekao. Zatražite novi kod.");
    } finally {
      // The verification session is only a check; end it right away.
      if (!access.isEmpty()) try { transport.send("/auth/v1/logout?scope=local", "POST", new JSONObject(), access); } catch (Exception ignored) {}
    }
  }
}
