/*
 * Works out each animal's life stage and removal state from one JSON array of records, where
 * events point to an animal by parentId and offspring point to their mother by motherId. refresh
 * drives the steps in order: prepareSave stamps a removal deadline on sold or deceased animals,
 * rows past that deadline are dropped along with their events, and children of a dropped mother
 * get her details copied in. promote and promoteHeifer then move calves, young bulls and heifers
 * forward by age and births. nextWake gives the next moment a refresh is needed.
 */
package rs.welnebex.app;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnimalLifecycle {
  /**
   * Months to the next stage: 12 for a young bull, 6 for any other row whose sex is male or
   * female, and 0, meaning no automatic step, for anything else.
   */
  static int months(JSONObject row) {
    if ("youngBull".equals(row.optString("kind"))) return 12;
    return Arrays.asList("male", "female").contains(row.optString("sex")) ? 6 : 0;
  }

  /**
   * Returns null when no step applies or birthDate is missing or not an ISO date, so callers treat
   * bad data as not yet due.
   */
  static LocalDate due(JSONObject row) {
    try {
      int months = months(row);
      return months == 0 ? null : LocalDate.parse(row.getString("birthDate")).plusMonths(months);
    } catch (Exception ignored) { return null; }
  }

  /**
   * Runs two passes on active rows; a missing status counts as active. The first pass re-derives
   * rows stamped by an older rule, where a calfTransition at 4, 7 or 14 months still matches the
   * current kind and calfRuleVersion is not 3. The second pass steps up a calf or young bull whose
   * due date has come.
   */
  public static JSONObject promote(JSONObject row, JSONArray records, LocalDate now) throws Exception {
    JSONObject current = row;
    if (!"active".equals(row.optString("status", "active"))) return row;
    JSONObject recorded = row.optJSONObject("calfTransition");
    if (recorded != null && row.optInt("calfRuleVersion") != 3 && row.optString("kind").equals(recorded.optString("to")) && Arrays.asList(4, 7, 14).contains(recorded.optInt("months"))) {
      boolean hasOffspring = false;
      for (int i = 0; i < records.length(); i++) {
        JSONObject record = records.getJSONObject(i);
        // Because && binds tighter than ||, any record naming this row as motherId counts. A
        // parentId link counts only for a birth event or an insemination with a birthDate, and
        // only if it is not cancelled.
        hasOffspring = hasOffspring || row.optString("id").equals(record.optString("motherId")) || row.optString("id").equals(record.optString("parentId")) && ("birth".equals(record.optString("eventType")) || "insemination".equals(record.optString("eventType")) && !record.optString("birthDate").isEmpty()) && !record.optBoolean("cancelled");
      }
      // Cows that already have offspring keep their recorded transition.
      if (!"cow".equals(row.optString("kind")) || !hasOffspring) {
        try {
        // A missing or malformed birthDate throws DateTimeException here, which is swallowed, so
        // the row reaches the second pass unchanged.
        LocalDate birth = LocalDate.parse(row.optString("birthDate"));
        // Age alone decides the stage: under 6 months calf, otherwise female heifer, otherwise
        // under 12 months youngBull, else bull. A male aged 8 months becomes youngBull; at 14
        // months he becomes bull.
        String kind = birth.plusMonths(6).isAfter(now) ? "calf" : "female".equals(row.optString("sex")) ? "heifer" : birth.plusMonths(12).isAfter(now) ? "youngBull" : "bull";
        // The old transition is kept inside calfRuleAdjustment as previousTransition, and version
        // 3 stops this pass from running again.
        JSONObject promoted = new JSONObject(row.toString()).put("kind", kind).put("calfRuleVersion", 3).put("calfRuleAdjustment", new JSONObject().put("from", row.getString("kind")).put("to", kind).put("date", now.toString()).put("previousTransition", recorded));
        if ("calf".equals(kind)) promoted.remove("calfTransition"); else promoted.put("calfTransition", new JSONObject().put("from", "calf").put("to", "male".equals(row.optString("sex")) ? "youngBull" : "heifer").put("date", birth.plusMonths(6).toString()).put("months", 6));
        if ("bull".equals(kind)) promoted.put("youngTransition", new JSONObject().put("from", "youngBull").put("to", "bull").put("date", birth.plusMonths(12).toString()).put("months", 12));
        current = promoted;
        } catch (DateTimeException ignored) {}
      }
    }
    // Calves whose sex is neither male nor female have no due date and stay calves.
    if (Arrays.asList("calf", "youngBull").contains(current.optString("kind"))) {
      LocalDate dueDate = due(current);
      if (dueDate != null && !dueDate.isAfter(now)) {
        String from = current.getString("kind");
        String to = "youngBull".equals(from) ? "bull" : "male".equals(current.optString("sex")) ? "youngBull" : "heifer";
        // The new stage is recorded under calfTransition or youngTransition with the due date and
        // month count, on top of the mother and father details from parentSnapshot.
        JSONObject promoted = parentSnapshot(current, records).put("kind", to).put("calfRuleVersion", 3).put("calf".equals(from) ? "calfTransition" : "youngTransition", new JSONObject().put("from", from).put("to", to).put("date", dueDate.toString()).put("months", months(current)));
        // A male calf already past 12 months skips youngBull. For example, at 13 months he is due
        // at 6 months, the 12-month date has also passed, so he ends as bull with both
        // transitions.
        if ("youngBull".equals(to)) {
          LocalDate bullDate = LocalDate.parse(current.getString("birthDate")).plusMonths(12);
          if (!bullDate.isAfter(now)) promoted.put("kind", "bull").put("youngTransition", new JSONObject().put("from", "youngBull").put("to", "bull").put("date", bullDate.toString()).put("months", 12));
        }
        return promoted;
      }
    }
    return current;
  }

  /**
   * An active heifer becomes a cow once a non-cancelled event with her id as parentId shows a
   * birth. A birth event contributes its date, and a completed insemination contributes its
   * birthDate. Future, empty or unparsable dates are skipped.
   */
  public static JSONObject promoteHeifer(JSONObject row, JSONArray records, LocalDate now) throws Exception {
    if (!"heifer".equals(row.optString("kind")) || !"active".equals(row.optString("status", "active"))) return row;
    LocalDate due = null; String eventId = "";
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.getJSONObject(i); String date = "";
      if (row.optString("id").equals(record.optString("parentId")) && "event".equals(record.optString("kind")) && !record.optBoolean("cancelled")) {
        if ("birth".equals(record.optString("eventType"))) date = record.optString("date"); else if ("insemination".equals(record.optString("eventType")) && record.optBoolean("completed")) date = record.optString("birthDate");
        // Earliest past birth wins; ties go to the smallest event id.
        try { LocalDate parsed = LocalDate.parse(date); if (!parsed.isAfter(now) && (due == null || parsed.isBefore(due) || parsed.equals(due) && record.optString("id").compareTo(eventId) < 0)) { due = parsed; eventId = record.optString("id"); } } catch (Exception ignored) {}
      }
    }
    if (due == null) return row;
    return new JSONObject(row.toString()).put("kind", "cow").put("heiferTransition", new JSONObject().put("from", "heifer").put("to", "cow").put("date", due.toString()).put("birthEventId", eventId));
  }

  static boolean animal(JSONObject row) {
    return Arrays.asList("cow", "heifer", "youngBull", "bull", "calf", "pig", "sheep", "poultry", "other").contains(row.optString("kind"));
  }

  static boolean marked(JSONObject row) { return animal(row) && Arrays.asList("sold", "deceased").contains(row.optString("status")); }

  /**
   * Keeps removalDueAt and removalStatus in step with status. A marked animal keeps its previous
   * deadline when its status is unchanged and already recorded, so re-saving does not restart the
   * day. Otherwise it gets now plus 86,400,000 ms. Unmarked animals lose both fields.
   */
  public static JSONObject prepareSave(JSONObject row, JSONObject previous, long now) throws Exception {
    if (!animal(row)) return row;
    if (!marked(row)) {
      if (!row.has("removalDueAt") && !row.has("removalStatus")) return row;
      JSONObject cleared = new JSONObject(row.toString());
      cleared.remove("removalDueAt");
      cleared.remove("removalStatus");
      return cleared;
    }
    long dueAt = previous != null && row.optString("status").equals(previous.optString("status")) && row.optString("status").equals(previous.optString("removalStatus")) && previous.optLong("removalDueAt") > 0 ? previous.getLong("removalDueAt") : now + 86_400_000L;
    return row.optLong("removalDueAt") == dueAt && row.optString("status").equals(row.optString("removalStatus")) ? row : new JSONObject(row.toString()).put("removalDueAt", dueAt).put("removalStatus", row.getString("status"));
  }

  public static JSONObject parentSnapshot(JSONObject row, JSONArray records) throws Exception {
    JSONObject result = new JSONObject(row.toString()); JSONObject match = null;
    // The "__missing" default keeps a row without motherId from matching records that also lack an
    // id. The loop never breaks, so the last match wins, and the name falls back to the mother's
    // tag.
    if (!result.has("motherName")) for (int i = 0; i < records.length(); i++) { JSONObject p = records.getJSONObject(i); if (p.optString("id").equals(row.optString("motherId", "__missing"))) result.put("motherName", p.optString("name", p.optString("tag"))); }
    if (!result.has("motherTag")) for (int i = 0; i < records.length(); i++) { JSONObject p = records.getJSONObject(i); if (p.optString("id").equals(row.optString("motherId", "__missing"))) result.put("motherTag", p.optString("tag")); }
    // Every later path sets fatherName, even if only to an empty value, so this lookup runs at
    // most once per row.
    if (result.has("fatherName")) return result;
    // An insemination whose id equals inseminationId decides the father at once. Otherwise semen
    // is used only when exactly one non-cancelled insemination of the mother has the same
    // birthDate. Zero or two such matches leave fatherName empty.
    int matches = 0;
    for (int i = 0; i < records.length(); i++) {
      JSONObject event = records.getJSONObject(i); if (!"insemination".equals(event.optString("eventType"))) continue;
      if (event.optString("id").equals(row.optString("inseminationId", "__missing"))) { match = event; matches = 1; break; }
      if (!row.optString("motherId").isEmpty() && !row.optString("birthDate").isEmpty() && event.optString("parentId").equals(row.optString("motherId")) && event.optString("birthDate").equals(row.optString("birthDate")) && !event.optBoolean("cancelled")) { matches++; match = event; }
    }
    return result.put("fatherName", matches == 1 ? match.optString("semen") : "");
  }

  public static JSONArray refresh(JSONArray records, ZonedDateTime currentTime) throws Exception {
    Set<String> deleted = new HashSet<>(); JSONArray prepared = new JSONArray(); long now = currentTime.toInstant().toEpochMilli();
    for (int i = 0; i < records.length(); i++) {
      // Each record serves as its own previous version, so an existing deadline survives. A newly
      // marked animal gets a deadline one day ahead and is never removed in the same call.
      JSONObject row = prepareSave(records.getJSONObject(i), records.getJSONObject(i), now); prepared.put(row);
      if (marked(row) && row.optLong("removalDueAt") <= now) deleted.add(row.getString("id"));
    }
    JSONArray result = new JSONArray();
    for (int i = 0; i < prepared.length(); i++) {
      JSONObject row = prepared.getJSONObject(i);
      if (deleted.contains(row.optString("id")) || "event".equals(row.optString("kind")) && deleted.contains(row.optString("parentId"))) continue;
      // The mother's name and tag are read from the original array, which still holds her.
      if (animal(row) && deleted.contains(row.optString("motherId"))) row = parentSnapshot(row, records);
      row = promote(row, records, currentTime.toLocalDate());
      result.put(promoteHeifer(row, records, currentTime.toLocalDate()));
    }
    return result;
  }

  public static ZonedDateTime nextCheck(ZonedDateTime now) { return now.toLocalDate().plusDays(1).atStartOfDay(now.getZone()); }

  /**
   * Returns the earlier of the next local midnight and the earliest future removal deadline.
   * Deadlines already past are left for refresh.
   */
  public static long nextWake(JSONArray records, ZonedDateTime now) {
    long nextWake = nextCheck(now).toInstant().toEpochMilli(), currentTime = now.toInstant().toEpochMilli();
    for (int i = 0; i < records.length(); i++) {
      JSONObject row = records.optJSONObject(i);
      if (row != null && marked(row) && row.optLong("removalDueAt") > currentTime) nextWake = Math.min(nextWake, row.optLong("removalDueAt"));
    }
    return nextWake;
  }
}
