/*
 * Checks incoming push payloads and supplies the fixed titles and bodies for each kind of message.
 * accepts is the gate: it ties a message to the signed-in user and a valid event id. It then
 * applies a per-kind rule, using validVet, validUpdate or validUntil where a kind carries extra
 * fields. title and body turn an accepted kind into notification text. adminContent checks the
 * fields of an admin notice against expected values.
 */
package rs.welnebex.app;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

final class PushPlan {
  static boolean uuid(String value) {
    // Only the canonical lowercase form passes, because toString lowercases; an uppercase copy of
    // a valid UUID fails. Null gives false.
    try{return value!=null&&UUID.fromString(value).toString().equals(value);}
    catch(RuntimeException error){return false;}
  }

  static boolean accepts(String current,Map<String,String> data) {
    // Every message must name the current user as user_id and carry a UUID event_id.
    if(!uuid(current)||!current.equals(data.get("user_id"))||!uuid(data.get("event_id"))){
      return false;
    }
    String kind=data.get("kind");
    // An admin notice must have exactly four entries and an expires_at in the future.
    if("admin_notice".equals(kind)) return data.size() == 4 && validUntil(data.get("expires_at"));
    // Each kind is paired with its own extra check by && before the ||. Kinds not listed are
    // rejected.
    return "vet_appointment".equals(kind)&&validVet(data)
        ||"app_update".equals(kind)&&validUpdate(data)
        ||"account_activated".equals(kind)||"payment_confirmed".equals(kind)
        ||"trial_3".equals(kind)||"trial_1".equals(kind)||"trial_expired".equals(kind)
        ||"access_updated".equals(kind)||"self_test".equals(kind)
        ||"registration_received".equals(kind)&&uuid(data.get("target_user_id"));
  }

  static boolean validUntil(String value) {
    try {
      // Accepts ISO-8601 instants such as "2030-01-01T00:00:00Z"; null or malformed text throws
      // and gives false.
      return Instant.parse(value).isAfter(Instant.now());
    } catch (RuntimeException error) {
      return false;
    }
  }

  static boolean adminContent(String current,String id,
      String expectedUser,String expectedId,String type,String subject,String body) {
    // Lengths are counted in code points, so an emoji counts once toward the 100 and 500 limits.
    // Blank or null text fails.
    return current.equals(expectedUser) && id.equals(expectedId)
        && "admin_notice".equals(type)
        && subject != null && !subject.trim().isEmpty()
        && subject.codePointCount(0, subject.length()) <= 100
        && body != null && !body.trim().isEmpty()
        && body.codePointCount(0, body.length()) <= 500;
  }

  static boolean validVet(Map<String,String> data) {
    try {
      // revision is 1 to 15 digits with no leading zero. The summary must be non-blank, at most
      // 320 UTF-16 units and free of control characters, including newlines. A missing field
      // throws and gives false.
      return uuid(data.get("appointment_id"))
          && data.get("revision").matches("[1-9][0-9]{0,14}")
          && data.get("summary").trim().length() > 0
          && data.get("summary").length() <= 320
          && !data.get("summary").matches("(?s).*[\\x00-\\x1f\\x7f].*")
          && Instant.parse(data.get("expires_at")).toEpochMilli() > System.currentTimeMillis();
    } catch(Exception error) {
      return false;
    }
  }

  static boolean validUpdate(Map<String,String> data) {
    try {
      // Up to nine digits with no leading zero always fits an int, so parseInt cannot overflow
      // here. The code must also exceed 30, and version_name must look like "1.4.12".
      if (!data.get("version_code").matches("[1-9][0-9]{0,8}")
          || Integer.parseInt(data.get("version_code")) <= 30
          || !data.get("version_name").matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")
          || data.get("summary").trim().length() <= 0
          || data.get("summary").length() > 320
          || data.get("summary").matches("(?s).*[\\x00-\\x1f\\x7f].*")) return false;
      return Instant.parse(data.get("expires_at")).toEpochMilli() > System.currentTimeMillis();
    } catch (Exception error) {
      return false;
    }
  }

  static String title(String kind) {
    if("vet_appointment".equals(kind)) return "WelneBex · veterinarski termin";
    if("app_update".equals(kind)) return "WelneBex · dostupno je ažuriranje";
    if("trial_3".equals(kind)) return "WelneBex · još 3 dana probe";
    if("trial_1".equals(kind)) return "WelneBex · poslednji dan probe";
    if("trial_expired".equals(kind)) return "WelneBex · probni period je istekao";
    if("account_activated".equals(kind)) return "WelneBex · nalog je aktiviran";
    if("payment_confirmed".equals(kind)) return "WelneBex · uplata je potvrđena";
    if("registration_received".equals(kind)) return "WelneBex · nova registracija";
    if("self_test".equals(kind)) return "WelneBex · push provera";
    // access_updated and any kind not matched above get this title.
    return "WelneBex · promena pristupa";
  }

  static String body(String kind) {
    // Covers trial_3, trial_1 and trial_expired.
    if(kind.startsWith("trial_")) {
      return "Otvori Pretplatu za nastavak korišćenja. Svih 14 dana probe ostaje sačuvano i kada uplatiš ranije.";
    }
    if("account_activated".equals(kind)) {
      return "Nalog je aktiviran. Otvori aplikaciju da započneš unos podataka.";
    }
    if("payment_confirmed".equals(kind)) {
      return "Uplata je evidentirana. Otvori aplikaciju da proveriš period pristupa.";
    }
    if("registration_received".equals(kind)) {
      return "Novi korisnik se registrovao. Otvori nalog da proveriš probni period.";
    }
    if("self_test".equals(kind)) return "Stiglo je probno obaveštenje sa servera.";
    return "Pristup nalogu je promenjen. Otvori aplikaciju da proveriš stanje.";
  }
}
