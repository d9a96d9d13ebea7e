/*
 * Estimates the byte size of a document holding records plus the allowed profile settings. check
 * rejects any document above 18,000,000 bytes with the user-facing MESSAGE.
 */
package rs.welnebex.app;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class DataBudget {
  static final String MESSAGE = "Ovaj unos trenutno nije moguće sačuvati. Obratite se WelneBex podršci. Postojeći podaci ostaju sačuvani.";
  static final long LIMIT = 18_000_000L;

  // Length of the value as a JSON string literal in UTF-8, quotes and escapes included.
  static long stringBytes(String value) {
    long result = 2;
    for (int index = 0; index < value.length();) {
      int codePoint = value.codePointAt(index);
      index += Character.charCount(codePoint);
      if (codePoint == '"' || codePoint == '\\' || codePoint == '\b' || codePoint == '\f' || codePoint == '\n' || codePoint == '\r' || codePoint == '\t') result += 2;
      else if (codePoint < 0x20) result += 6;
      else result += codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
    }
    return result;
  }

  static long bytes(Object value) throws Exception {
    if (value == null || value == JSONObject.NULL) return 4;
    if (value instanceof String) return stringBytes((String) value);
    if (value instanceof Boolean) return ((Boolean) value) ? 4 : 5;
    // Numbers count as their plain decimal form, so 1.50 counts 3 for 1.5 and 1E+3 counts 4 for
    // 1000.
    if (value instanceof Number) return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString().length();
    long result = 2;
    int count = 0;
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index++) { result += bytes(array.get(index)); count++; }
    } else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      for (Iterator<String> keys = object.keys(); keys.hasNext();) {
        String key = keys.next();
        result += stringBytes(key) + 2 + bytes(object.get(key));
        count++;
      }
    } else throw new Exception("Neispravan podatak.");
    // Containers add 2 for brackets and 2 for each gap between entries, and each object entry adds
    // 2 beside its key. For example, {"a":1} traces to 2 + 3 + 2 + 1 = 8.
    return result + Math.max(0, count - 1) * 2L;
  }

  static JSONObject document(JSONObject settings, JSONArray records) throws Exception {
    JSONObject preferences = new JSONObject();
    // Only keys listed in ProfileSettings.KEYS are carried into settings.
    for (String key : ProfileSettings.KEYS) if (settings.has(key)) preferences.put(key, settings.get(key));
    return new JSONObject().put("records", records).put("settings", preferences);
  }

  static void check(JSONObject document) throws Exception {
    if (bytes(document) > LIMIT) throw new Exception(MESSAGE);
  }
}
