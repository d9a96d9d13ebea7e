/*
 * Turns a flat JSON array of records into the list of reminders pending at a given local time, and
 * picks the next fixed hour at which to check again. Animals, machines and events sit in one
 * array; events point at their owner through parentId. due first indexes records by id, notes
 * inseminations that already have a dryoff record and finds the latest oil event per owner. It
 * then builds calving, dry-off and oil-change reminders, and passes the same index and output list
 * to healthDue for the remaining programs. Shared helpers build labels and dates and choose the
 * newest record by date, then updatedAt, then id.
 */
package rs.welnebex.app;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The deterministic core of the due-reminder system: pure (JVM-testable). */
public final class ReminderPlan {
    /**
     * Added to the insemination date to get the expected calving date; calving reminders start
     * once at most 10 days remain, that is from day 275 after insemination.
     */
    public static final int GESTATION_DAYS = 285;

    /** One pending reminder; the slot tells when it became due. */
    public static class Item {
        /**
         * Reminder identity: the id of the event or animal plus a suffix such as ":birth", ":dry",
         * ":oil", ":marking" or a check stage.
         */
        final String key;
        /**
         * Encodes the due date, the current day and the hour band, or "/once" for one-shot
         * reminders; a calving reminder due on D, built on day T after 18:00, gets "D/T/18".
         */
        final String slot;
        final String title;
        final String text;
        /**
         * Taken from the record the reminder belongs to, which is the animal or machine in due and
         * usually the owner in healthDue; optString yields an empty string when the key is
         * missing.
         */
        final String parentId;
        final String kind;

        Item(String key, String slot, String title, String text, JSONObject parent) {
            this.key = key; this.slot = slot; this.title = title; this.text = text;
            // The parent argument must be non-null; every call passes a record already
            // null-checked or just read from the array.
            parentId = parent.optString("id"); kind = parent.optString("kind");
        }
    }

    /**
     * Both name and tag give "name (br. tag)", a tag alone gives "br. tag", a name alone gives the
     * name, and neither gives an empty string.
     */
    static String label(JSONObject animal) {
        String tag = animal.optString("tag"), name = animal.optString("name");
        if (!name.isEmpty() && !tag.isEmpty()) return name + " (br. " + tag + ")";
        return tag.isEmpty() ? name : "br. " + tag;
    }

    /**
     * Picks the marking-reminder title from the kind; any unknown or missing kind takes the
     * default branch.
     */
    static String markingLabel(JSONObject animal) {
        switch (animal.optString("kind")) {
            case "calf": return "Tele nije obeleženo";
            case "heifer": return "Junica nije obeležena";
            case "youngBull": return "June nije obeleženo";
            case "bull": return "Bik nije obeležen";
            case "cow": return "Krava nije obeležena";
            default: return "Grlo nije obeleženo";
        }
    }

    /** The next of the fixed wake hours: 08/09/10/11/12/15/18. */
    public static ZonedDateTime nextWake(ZonedDateTime now) {
        int[] hours = {8, 9, 10, 11, 12, 15, 18};
        ZonedDateTime next = null;
        for (int hour : hours) {
            // Takes today at this hour, or tomorrow if that is not strictly after now; at exactly
            // 12:00 the hours 08–12 roll to tomorrow and 15:00 today wins, while at 19:00 all roll
            // over and 08:00 tomorrow is returned.
            ZonedDateTime candidate = now.toLocalDate().atTime(hour, 0).atZone(now.getZone());
            if (!candidate.isAfter(now)) candidate = now.toLocalDate().plusDays(1).atTime(hour, 0).atZone(now.getZone());
            if (next == null || candidate.isBefore(next)) next = candidate;
        }
        // Never null, because the hour list is non-empty and every candidate is compared.
        return next;
    }

    /** Pure, total function of (snapshot, now). Missing/corrupt records are
     *  skipped rather than reminded about or allowed to abort the scan. */
    public static List<Item> due(JSONArray animals, LocalDateTime now) {
        // A later record with the same id replaces an earlier one; records without an id all share
        // the empty-string key.
        Map<String, JSONObject> byId = new HashMap<>();
        Map<String, JSONObject> latestOil = new HashMap<>();
        List<Item> out = new ArrayList<>();
        Set<String> completedDryOff = new HashSet<>();
        LocalDate today = now.toLocalDate(); int hour = now.getHour();
        for (int i = 0; i < animals.length(); i++) {
            // Non-object entries are skipped here, but getJSONObject throws on them in the second
            // pass and the catch skips them there.
            JSONObject animal = animals.optJSONObject(i); if (animal == null) continue;
            if ("dryoff".equals(animal.optString("eventType"))) completedDryOff.add(animal.optString("inseminationId"));
            byId.put(animal.optString("id"), animal);
            if ("oil".equals(animal.optString("eventType"))) {
                String parent = animal.optString("parentId");
                JSONObject current = latestOil.get(parent);
                String date = animal.optString("date");
                // Dates are compared as strings, which orders ISO yyyy-MM-dd values correctly; a
                // same-day tie goes to the larger updatedAt, and a full tie keeps the first record
                // seen.
                if (current == null || date.compareTo(current.optString("date")) > 0 ||
                    date.equals(current.optString("date")) && animal.optLong("updatedAt") > current.optLong("updatedAt"))
                    latestOil.put(parent, animal);
            }
        }
        // The try covers one iteration, so an event with a missing id or date, or an unparseable
        // date, is skipped without stopping the scan.
        for (int i = 0; i < animals.length(); i++) try {
            JSONObject event = animals.getJSONObject(i);
            if (!"event".equals(event.optString("kind")) || event.optBoolean("completed") || event.optBoolean("cancelled")) continue;
            JSONObject animal = byId.get(event.optString("parentId"));
            // A missing status counts as active; events whose owner is absent or inactive produce
            // nothing.
            if (animal == null || !"active".equals(animal.optString("status", "active"))) continue;
            String eventId = event.getString("id"), eventType = event.optString("eventType");
            String parent = label(animal);
            String prefix = "heifer".equals(animal.optString("kind")) ? "Junica " : "Krava ";
            LocalDate eventDate = LocalDate.parse(event.getString("date"));
            if ("insemination".equals(eventType)) {
                // Latest pregnancy check of any stage; despite the variable name it may hold a
                // positive result, and only a negative one suppresses all reminders for this
                // insemination.
                JSONObject negative = latestCheck(animals, eventId, "");
                if (negative != null && "negative".equals(negative.optString("result"))) continue;
                // The dry-off date is seven calendar months after insemination, separate from the
                // 285-day calving date.
                LocalDate due = eventDate.plusDays(GESTATION_DAYS), dryDue = eventDate.plusMonths(7);
                long daysLeft = ChronoUnit.DAYS.between(today, due);
                // There is no lower bound, so an overdue calving keeps producing a reminder every
                // day from 10:00 until the insemination is completed or cancelled.
                if (daysLeft <= 10 && hour >= 10) {
                    String message = daysLeft > 0 ? "Očekivano teljenje za " + daysLeft + " dana."
                        : daysLeft == 0 ? "Očekivano teljenje je danas."
                        : "Očekivani termin je prošao pre " + (-daysLeft) + " dana. Teljenje još nije evidentirano.";
                    // The slot changes with each day and again at 18:00, so a day can produce two
                    // distinct calving slots.
                    out.add(new Item(eventId + ":birth", due + "/" + today + "/" + (hour >= 18 ? 18 : 10),
                        prefix + parent + " · teljenje", message, animal));
                }
                // Dry-off reminders need a latest positive check, no dryOffDate on the
                // insemination and no dryoff record pointing at it.
                if (negative != null && "positive".equals(negative.optString("result")) && event.optString("dryOffDate").isEmpty()
                    && !completedDryOff.contains(eventId)) {
                    // The day before, the slot has a 10:00 and an 18:00 band; on the day itself
                    // there is one 09:00 slot.
                    if (today.equals(dryDue.minusDays(1)) && hour >= 10)
                        out.add(new Item(eventId + ":dry", dryDue + "/" + today + "/" + (hour < 18 ? 10 : 18),
                            prefix + parent + " · zasušenje",
                            "Planirano zasušenje je sutra (7 kalendarskih meseci od osemenjavanja).", animal));
                    else if (today.equals(dryDue) && hour >= 9)
                        out.add(new Item(eventId + ":dry", dryDue + "/" + today + "/9", prefix + parent + " · zasušenje",
                            "Planirano zasušenje je danas. Evidentirajte kada je obavljeno.", animal));
                }
            } else if ("oil".equals(eventType) && event == latestOil.get(event.optString("parentId"))
                && "machine".equals(animal.optString("kind")) && hour >= 15
                && today.equals(eventDate.plusYears(1).minusDays(1))) {
                // Only the newest oil record per machine qualifies, matched by object identity
                // with the first pass, and only from 15:00 on the day before the one-year
                // anniversary.
                out.add(new Item(eventId + ":oil", eventDate.plusYears(1) + "/once", animal.optString("name", "Mašina") + " · zamena ulja",
                    "Godišnja zamena ulja je sutra. Otvorite servisnu evidenciju.", animal));
            }
        } catch (Exception ignored) {}
        // Health reminders are appended after the calving, dry-off and oil reminders, into the
        // same list.
        healthDue(animals, now, byId, out);
        return out;
    }

    /** Most recent by calendar date, then updatedAt, then id. */
    static JSONObject latestCheck(JSONArray events, String insemId, String stage) {
        // An empty stage matches checks of every stage; otherwise only checks with that exact
        // stage count.
        JSONObject result = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && "pregnancyCheck".equals(event.optString("eventType")) &&
                    insemId.equals(event.optString("inseminationId")) && (stage.isEmpty() || stage.equals(event.optString("stage"))) && newer(event, result))
                result = event;
        }
        return result;
    }

    static boolean newer(JSONObject e, JSONObject r) {
        if (r == null) return true;
        int dc = e.optString("date").compareTo(r.optString("date"));
        // An exact tie in date, updatedAt and id returns false, so the record already held is
        // kept.
        return dc > 0 || dc == 0 && (e.optLong("updatedAt") > r.optLong("updatedAt") ||
            e.optLong("updatedAt") == r.optLong("updatedAt") && e.optString("id").compareTo(r.optString("id")) > 0);
    }

    static String human(LocalDate d) {
        // Day 5 of month 3 formats as "05/03/" followed by the four-digit year; Locale.ROOT keeps
        // ASCII digits whatever the device locale is.
        return String.format(Locale.ROOT, "%02d/%02d/%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    static LocalDate feedingDate(JSONObject animal) {
        if (!"calf".equals(animal.optString("kind")) || animal.optBoolean("feedingEnded") || animal.optString("birthDate").isEmpty()) return null;
        // A missing feedingMonths defaults to 3 months; a present but non-numeric value becomes
        // NaN and is rejected on the next line.
        double months = animal.optString("feedingMonths").isEmpty() ? 3.0 : animal.optDouble("feedingMonths", Double.NaN);
        // Accepts 0.5 to 3 months in half-month steps only, so 1.5 passes and 1.25 or 4 return
        // null.
        if (!Double.isFinite(months) || months < 0.5 || months > 3 || months * 2 != Math.floor(months * 2)) return null;
        // Whole months are added first, then 15 days for a half month: 2.5 gives birth plus 2
        // months plus 15 days, and 0.5 gives birth plus 15 days.
        try { return LocalDate.parse(animal.getString("birthDate")).plusMonths((long) months).plusDays(months == Math.floor(months) ? 0 : 15); }
        catch (Exception ignored) { return null; }
    }

    /** The next planned follow-up application of a treatment with an enabled,
     *  locally computed repeat (not one managed by the vet). */
    static LocalDate repeatDate(JSONObject event) {
        if (event.optBoolean("vetManagedRepeat") || !"treatment".equals(event.optString("eventType")) ||
                !event.optBoolean("repeatTherapy")) return null;
        double days = event.optDouble("repeatAfterDays", Double.NaN);
        // The interval must be a whole number of days from 1 to 3650.
        if (!Double.isFinite(days) || days != Math.floor(days) || days < 1 || days > 3650) return null;
        // Counts from lastDoseDate when present, otherwise from the event date; a last dose on day
        // D with 3 days gives D+3.
        try { return LocalDate.parse(event.getString(event.optString("lastDoseDate").isEmpty() ? "date" : "lastDoseDate"))
            .plusDays((long) days); }
        catch (Exception ignored) { return null; }
    }

    /** Health-program reminders: calf-feeding end (1 day before and on the due
     *  day), the 15-day marking deadline (checked every 3 days from the third
     *  day), the one-year animal-measures renewal (15 days before), the next
     *  planned therapy application (1 day before / on the due day), pregnancy
     *  checks and the postpartum check. */
    static void healthDue(JSONArray animals, LocalDateTime now, Map<String, JSONObject> byId, List<Item> out) {
        LocalDate today = now.toLocalDate(); int hour = now.getHour();
        // One bad record, for example one missing its id or with an unparseable date, skips every
        // remaining check for that record only.
        for (int i = 0; i < animals.length(); i++) try {
            JSONObject animal = animals.getJSONObject(i); String animalId = animal.getString("id");
            if (AnimalLifecycle.animal(animal) && "active".equals(animal.optString("status", "active"))) {
                LocalDate feeding = feedingDate(animal);
                // Shown from 08:00 on the day before the feeding end date and on that date.
                if (feeding != null && hour >= 8 && (today.equals(feeding.minusDays(1)) || today.equals(feeding)))
                    out.add(new Item(animalId + ":feeding", feeding + "/" + today + "/8", label(animal) + " · prestanak pojenja",
                        (today.equals(feeding) ? "Danas" : "Sutra") + " je planirani prestanak pojenja teleta, prema izabranom periodu. Datum: " + human(feeding) + ".", animal));
                if (!"other".equals(animal.optString("kind"))) {
                    JSONObject latest = null;
                    for (int j = 0; j < animals.length(); j++) {
                        JSONObject event = animals.getJSONObject(j);
                        if ("measures".equals(event.optString("eventType")) && animalId.equals(event.optString("parentId")) && newer(event, latest)) latest = event;
                    }
                    // Only the newest measures record counts; if it was not performed, no renewal
                    // reminder is built.
                    if (latest != null && latest.optBoolean("performed") && hour >= 9) {
                        LocalDate due = LocalDate.parse(latest.getString("date")).plusYears(1);
                        // Fires on exactly one day, 15 days before the one-year expiry.
                        if (today.equals(due.minusDays(15)))
                            out.add(new Item(latest.getString("id") + ":measures", due + "/once", label(animal) + " · program mera",
                                "Program mera ističe " + human(due) + ". Preostalo je 15 dana. Dogovorite obnovu sa nadležnom službom.", animal));
                    }
                }
                // An unmarked calf is reminded every third day from the 3rd
                // (3, 6, 9, …) until the marking is confirmed, not daily.
                if (("calf".equals(animal.optString("kind")) || animal.has("calfTransition")) && !animal.optBoolean("marked") && !animal.optString("birthDate").isEmpty() && hour >= 12) {
                    // The deadline is birth plus 15 days; ages 3 through 15 remind without the
                    // overdue prefix, and ages 18, 21 and later add it.
                    LocalDate birth = LocalDate.parse(animal.getString("birthDate")), due = birth.plusDays(15);
                    long age = ChronoUnit.DAYS.between(birth, today);
                    if (age >= 3 && age % 3 == 0)
                        out.add(new Item(animalId + ":marking", today + "/12", markingLabel(animal) + (label(animal).isEmpty() ? "" : " · " + label(animal)),
                            (today.isAfter(due) ? "Rok je istekao. " : "") + "Krajnji rok za obeležavanje: " + human(due) + ". Potvrdite u kartonu kada je obeležavanje završeno.", animal));
                }
            }
            // Second half: the record is treated as an event and checked against its active owner.
            JSONObject parent = byId.get(animal.optString("parentId"));
            if (parent != null && "active".equals(parent.optString("status", "active")) && hour >= 9) {
                if ("insemination".equals(animal.optString("eventType")) && !animal.optBoolean("completed") && !animal.optBoolean("cancelled")) {
                    JSONObject negative = latestCheck(animals, animalId, "");
                    // A latest negative check suppresses both scheduled pregnancy checks for this
                    // insemination.
                    if (negative != null && "negative".equals(negative.optString("result"))) continue;
                    LocalDate base = LocalDate.parse(animal.getString("date"));
                    for (String stage : new String[]{"first", "control"}) {
                        // First check on insemination plus 30 days, control on plus 4 months; each
                        // fires only on that day and only if no check of that stage exists.
                        LocalDate scheduled = "first".equals(stage) ? base.plusDays(30) : base.plusMonths(4);
                        if (today.equals(scheduled) && latestCheck(animals, animalId, stage) == null)
                            out.add(new Item(animalId + ":" + stage, scheduled + "/once", label(parent) + " · pregled steonosti",
                                ("first".equals(stage) ? "Danas je pregled 30 dana nakon osemenjavanja. " : "Danas je kontrolni pregled 4 meseca nakon osemenjavanja. ") +
                                "Unesite nalaz nakon pregleda.", parent));
                    }
                }
                // Therapy repeats depend on repeatDone rather than completed or cancelled, and
                // start from 11:00.
                if ("event".equals(animal.optString("kind")) && "treatment".equals(animal.optString("eventType"))
                        && AnimalLifecycle.animal(parent) && !animal.optBoolean("repeatDone") && hour >= 11) {
                    LocalDate repeat = repeatDate(animal);
                    if (repeat != null && (today.equals(repeat.minusDays(1)) || today.equals(repeat)))
                        out.add(new Item(animalId + ":therapy-repeat", repeat + "/" + today + "/11",
                            label(parent) + " · ponavljanje terapije",
                            (today.equals(repeat) ? "Danas je planirano ponavljanje terapije." : "Sutra je planirano ponavljanje terapije.") +
                            " " + animal.optString("medicine") + " · " + human(repeat) + ". "
                            + "Evidentirajte novu primenu nakon obavljanja.", parent));
                }
                if ("birth".equals(animal.optString("eventType"))) {
                    boolean done = false;
                    for (int j = 0; j < animals.length(); j++) {
                        JSONObject event = animals.getJSONObject(j);
                        if ("postpartumCheck".equals(event.optString("eventType")) && animalId.equals(event.optString("birthEventId"))) done = true;
                    }
                    // The postpartum reminder fires only on birth plus 45 days, and only if no
                    // postpartumCheck names this birth in birthEventId.
                    LocalDate due = LocalDate.parse(animal.getString("date")).plusDays(45);
                    if (!done && today.equals(due))
                        out.add(new Item(animalId + ":postpartum", due + "/once", label(parent) + " · pregled nakon teljenja",
                            "Danas je kontrolni pregled 45 dana nakon teljenja. Evidentirajte pregled u kartonu.", parent));
                }
            }
        } catch (Exception ignored) {}
    }

}
