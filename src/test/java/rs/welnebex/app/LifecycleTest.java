/*
 * JUnit checks for AnimalLifecycle and ReminderPlan, all run against a fixed clock so that ages
 * and due dates do not depend on the real day. Records are written as JSON text, turned into a
 * JSONArray and passed through AnimalLifecycle.refresh, prepareSave, parentSnapshot or nextWake,
 * or through ReminderPlan.due. Each result is then read back field by field. Reminders are
 * flattened into one "key slot text" line each, so a single string comparison covers which
 * reminders fire, their slot and their wording. An empty string means nothing is due.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static rs.welnebex.app.AppTest.json;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** AnimalLifecycle (aging, heifer to cow, removal) and ReminderPlan (each reminder kind and its hour). */
public class LifecycleTest {
    /**
     * A fixed day and noon UTC on it stand in for "today" in every aging check, so month counts
     * below are measured from DAY.
     */
    static final LocalDate DAY = LocalDate.parse("2026-03-10");
    static final ZonedDateTime NOW = DAY.atTime(12, 0).atZone(ZoneOffset.UTC);

    /**
     * Each record is parsed with AppTest.json, and the records keep the order they were given in.
     */
    static JSONArray list(String... records) throws Exception {
        JSONArray out = new JSONArray();
        for (String record : records) out.put(json(record));
        return out;
    }

    /**
     * The record under test is appended after the others, so it sits at index others.length.
     * Reading that index back relies on refresh keeping each record in place for these inputs.
     */
    static JSONObject aged(String record, String... others) throws Exception {
        JSONArray all = list(others).put(json(record));
        return AnimalLifecycle.refresh(all, NOW).getJSONObject(others.length);
    }

    /**
     * A female calf born exactly six months before DAY becomes a heifer, and calfTransition
     * records months 6 and DAY. Born one day later, she stays a calf. With no sex given, a calf
     * stays a calf even at two years.
     */
    @Test public void calvesAgeIntoHeifersYoungBullsAndBulls() throws Exception {
        JSONObject heifer = aged("{'id':'a','kind':'calf','sex':'female','birthDate':'2025-09-10'}");
        assertEquals("heifer", heifer.getString("kind"));
        assertEquals("{\"from\":\"calf\",\"to\":\"heifer\",\"date\":\"2026-03-10\",\"months\":6}", heifer.getJSONObject("calfTransition").toString());
        assertEquals("calf", aged("{'id':'a','kind':'calf','sex':'female','birthDate':'2025-09-11'}").getString("kind"));
        assertEquals("calf", aged("{'id':'a','kind':'calf','birthDate':'2024-01-01'}").getString("kind"));
        // A male calf about thirteen months old goes straight to bull. His youngTransition is
        // dated twelve months after birth, not DAY, and the mother's name is copied from the
        // record whose id matches motherId.
        JSONObject bull = aged("{'id':'a','kind':'calf','sex':'male','birthDate':'2025-02-01','motherId':'m'}", "{'id':'m','kind':'cow','name':'Milka'}");
        assertEquals("bull", bull.getString("kind"));
        assertEquals("2026-02-01", bull.getJSONObject("youngTransition").getString("date"));
        assertEquals("Milka", bull.getString("motherName"));
        // At about nine months a male is a youngBull. A youngBull exactly twelve months old is a
        // bull.
        assertEquals("youngBull", aged("{'id':'a','kind':'calf','sex':'male','birthDate':'2025-06-01'}").getString("kind"));
        assertEquals("bull", aged("{'id':'a','kind':'youngBull','sex':'male','birthDate':'2025-03-10'}").getString("kind"));
    }

    /**
     * The heifer carries a calfTransition made at four months with no calfRuleVersion, so the
     * current rules are applied again. At about four months she goes back to calf, is stamped with
     * calfRuleVersion 3, and calfRuleAdjustment records that she was a heifer.
     */
    @Test public void oldCalfRulesAreRecomputedOnceUnlessACowHasOffspring() throws Exception {
        String old = "{'id':'a','kind':'heifer','sex':'female','birthDate':'2025-11-01','calfTransition':{'from':'calf','to':'heifer','months':4}}";
        JSONObject redone = aged(old);
        assertEquals("calf", redone.getString("kind"));
        assertEquals(3, redone.getInt("calfRuleVersion"));
        assertEquals("heifer", redone.getJSONObject("calfRuleAdjustment").getString("from"));
        // Without a birthDate her age cannot be measured, so the old kind stays.
        assertEquals("heifer", aged(old.replace("'birthDate':'2025-11-01',", "")).getString("kind"));
        // The same record as a cow is left alone once some calf names her as motherId.
        String cow = old.replace("heifer','sex", "cow','sex").replace("'to':'heifer'", "'to':'cow'");
        assertEquals("cow", aged(cow, "{'id':'b','kind':'calf','motherId':'a'}").getString("kind"));
    }

    /**
     * Only the completed insemination and the uncancelled birth count. The cancelled birth on the
     * first day of the year is ignored, even though it is the oldest. The completed insemination
     * has the earlier birthDate, so its date and id become the heiferTransition.
     */
    @Test public void aHeiferBecomesACowOnHerEarliestPastBirth() throws Exception {
        String heifer = "{'id':'h','kind':'heifer','sex':'female','birthDate':'2024-01-01'}";
        JSONObject cow = aged(heifer, "{'id':'e2','kind':'event','eventType':'birth','parentId':'h','date':'2026-03-01'}",
            "{'id':'e1','kind':'event','eventType':'insemination','completed':true,'parentId':'h','birthDate':'2026-02-20'}",
            "{'id':'e0','kind':'event','eventType':'birth','parentId':'h','date':'2026-01-01','cancelled':true}");
        assertEquals("cow", cow.getString("kind"));
        assertEquals("{\"from\":\"heifer\",\"to\":\"cow\",\"date\":\"2026-02-20\",\"birthEventId\":\"e1\"}", cow.getJSONObject("heiferTransition").toString());
        // A birth dated the day after DAY is still in the future, so she stays a heifer.
        assertEquals("heifer", aged(heifer, "{'id':'e3','kind':'event','eventType':'birth','parentId':'h','date':'2026-03-11'}").getString("kind"));
    }

    /**
     * 86_400_000 ms is one day. Marking an animal sold schedules its removal one day after the
     * save time.
     */
    @Test public void soldAnimalsLeaveADayAfterMarkingWithTheirEvents() throws Exception {
        long now = NOW.toInstant().toEpochMilli();
        JSONObject sold = AnimalLifecycle.prepareSave(json("{'id':'c','kind':'cow','status':'sold'}"), null, now);
        assertEquals(now + 86_400_000L, sold.getLong("removalDueAt"));
        // Saving again with the same status keeps the first due time instead of pushing it back by
        // the 5 ms.
        assertEquals(now + 86_400_000L, AnimalLifecycle.prepareSave(new JSONObject(sold.toString()), sold, now + 5).getLong("removalDueAt"));
        // A change to another removal status, here deceased, restarts the one-day wait from the
        // new save time.
        assertEquals(now + 86_400_005L, AnimalLifecycle.prepareSave(new JSONObject(sold.toString()).put("status", "deceased"), sold, now + 5).getLong("removalDueAt"));
        // Returning to active clears the pending removal.
        assertFalse(AnimalLifecycle.prepareSave(new JSONObject(sold.toString()).put("status", "active"), sold, now).has("removalDueAt"));
        JSONObject field = json("{'id':'f','kind':'field'}");
        // Records of other kinds come back as the very same object, untouched.
        assertSame(field, AnimalLifecycle.prepareSave(field, null, now));

        // Record c is due exactly now and d is due 5 ms later. Refresh drops c together with the
        // event whose parentId is c, and keeps only d.
        JSONArray due = list("{'id':'c','kind':'cow','status':'sold','removalStatus':'sold','removalDueAt':" + now + "}",
            "{'id':'e','kind':'event','parentId':'c'}", "{'id':'d','kind':'cow','status':'sold','removalStatus':'sold','removalDueAt':" + (now + 5) + "}");
        JSONArray left = AnimalLifecycle.refresh(due, NOW);
        assertEquals(1, left.length());
        assertEquals("d", left.getJSONObject(0).getString("id"));
        // nextWake reports the earliest pending removal, in epoch milliseconds.
        assertEquals(now + 5, AnimalLifecycle.nextWake(left, NOW));
    }

    /**
     * The father is found through the mother's insemination whose birthDate equals the calf's
     * birthDate, and its semen becomes fatherName. Two such inseminations are ambiguous and give
     * an empty name. An inseminationId on the calf picks one directly.
     */
    @Test public void theFatherIsTakenFromTheOneMatchingInsemination() throws Exception {
        String calf = "{'id':'k','kind':'calf','motherId':'m','birthDate':'2026-03-01'}";
        String first = "{'id':'i1','eventType':'insemination','parentId':'m','birthDate':'2026-03-01','semen':'Bik A'}";
        assertEquals("Bik A", AnimalLifecycle.parentSnapshot(json(calf), list(first)).getString("fatherName"));
        assertEquals("", AnimalLifecycle.parentSnapshot(json(calf), list(first, first.replace("i1", "i2"))).getString("fatherName"));
        assertEquals("Bik B", AnimalLifecycle.parentSnapshot(json(calf.replace("}", ",'inseminationId':'i2'}")), list(first, first.replace("i1", "i2").replace("A", "B"))).getString("fatherName"));
    }

    /**
     * Each due item is written as key, slot and text on its own line.
     */
    static String due(LocalDateTime now, String... records) throws Exception {
        StringBuilder out = new StringBuilder();
        for (ReminderPlan.Item item : ReminderPlan.due(list(records), now)) out.append(item.key).append(' ').append(item.slot).append(' ').append(item.text).append('\n');
        return out.toString();
    }

    static final String COW = "{'id':'c','kind':'cow','name':'Milka','tag':'7'}";

    /**
     * The expected calving is 285 days after the insemination. The reminder starts ten days
     * before, at 10:00; at 9:59 that day, or eleven days before, nothing is due. The slot reads
     * calving date, reminder day and hour.
     */
    @Test public void calvingIsRemindedFromTenDaysBeforeAt10And18() throws Exception {
        String insemination = "{'id':'i','kind':'event','eventType':'insemination','parentId':'c','date':'2025-06-01'}";
        LocalDate calving = LocalDate.parse("2025-06-01").plusDays(285);
        assertEquals("i:birth " + calving + "/" + calving.minusDays(10) + "/10 Očekivano teljenje za 10 dana.\n", due(calving.minusDays(10).atTime(10, 0), COW, insemination));
        assertEquals("", due(calving.minusDays(10).atTime(9, 59), COW, insemination));
        assertEquals("", due(calving.minusDays(11).atTime(12, 0), COW, insemination));
        // Two days past the term, at the 18:00 slot, the text switches to the overdue wording.
        assertEquals("i:birth " + calving + "/" + calving.plusDays(2) + "/18 Očekivani termin je prošao pre 2 dana. Teljenje još nije evidentirano.\n",
            due(calving.plusDays(2).atTime(18, 0), COW, insemination));
        // A negative pregnancy check linked through inseminationId ends the calving reminder, and
        // so does a sold cow.
        String negative = "{'id':'p','kind':'event','eventType':'pregnancyCheck','inseminationId':'i','result':'negative','date':'2025-07-01'}";
        assertEquals("", due(calving.atTime(12, 0), COW, insemination, negative));
        assertEquals("", due(calving.atTime(12, 0), COW.replace("'tag'", "'status':'sold','tag'"), insemination));
    }

    /**
     * Dry-off is seven calendar months after the insemination. An insemination on the 31st lands
     * on the last day of February, since that month has no 31st. It is reminded the day before at
     * 10:00 and on the day at 9:00.
     */
    @Test public void dryOffNeedsAPositiveCheckAndNoDryOffYet() throws Exception {
        String insemination = "{'id':'i','kind':'event','eventType':'insemination','parentId':'c','date':'2025-07-31'}";
        String positive = "{'id':'p','kind':'event','eventType':'pregnancyCheck','inseminationId':'i','result':'positive','date':'2025-09-01'}";
        LocalDate dry = LocalDate.parse("2026-02-28");
        assertEquals("i:dry 2026-02-28/2026-02-27/10 Planirano zasušenje je sutra (7 kalendarskih meseci od osemenjavanja).\n", due(dry.minusDays(1).atTime(10, 0), COW, insemination, positive));
        assertEquals("i:dry 2026-02-28/2026-02-28/9 Planirano zasušenje je danas. Evidentirajte kada je obavljeno.\n", due(dry.atTime(9, 0), COW, insemination, positive));
        // Without a positive check, or once a dryoff event names the insemination, nothing is due.
        assertEquals("", due(dry.atTime(9, 0), COW, insemination));
        assertEquals("", due(dry.atTime(9, 0), COW, insemination, positive, "{'id':'d','kind':'event','eventType':'dryoff','inseminationId':'i'}"));
    }

    /**
     * A calf with feedingMonths 1.5 gets its end-of-feeding reminder 46 days after birth, in the
     * 8:00 slot.
     */
    @Test public void healthRemindersFireOnTheirDayAndHour() throws Exception {
        String calf = "{'id':'k','kind':'calf','tag':'9','birthDate':'2026-01-01','feedingMonths':1.5}";
        assertEquals("k:feeding 2026-02-16/2026-02-16/8 Danas je planirani prestanak pojenja teleta, prema izabranom periodu. Datum: 16/02/2026.\n",
            due(LocalDateTime.parse("2026-02-16T08:00"), calf));
        // The marking deadline is 15 days after birth. The overdue reminder is still shown three
        // days later at 12:00, and is gone the day after.
        assertEquals("k:marking 2026-01-19/12 Rok je istekao. Krajnji rok za obeležavanje: 16/01/2026. Potvrdite u kartonu kada je obeležavanje završeno.\n",
            due(LocalDateTime.parse("2026-01-19T12:00"), calf));
        assertEquals("", due(LocalDateTime.parse("2026-01-20T12:00"), calf));
        // A performed measures event expires one year later. On DAY, 15 days remain, and the slot
        // "once" carries no hour.
        String measures = "{'id':'m','kind':'event','eventType':'measures','parentId':'c','performed':true,'date':'2025-03-25'}";
        assertEquals("m:measures 2026-03-25/once Program mera ističe 25/03/2026. Preostalo je 15 dana. Dogovorite obnovu sa nadležnom službom.\n",
            due(LocalDateTime.parse("2026-03-10T09:00"), COW, measures));
        // The first pregnancy check is reminded 30 days after the insemination.
        String insemination = "{'id':'i','kind':'event','eventType':'insemination','parentId':'c','date':'2026-01-31'}";
        assertEquals("i:first 2026-03-02/once Danas je pregled 30 dana nakon osemenjavanja. Unesite nalaz nakon pregleda.\n",
            due(LocalDateTime.parse("2026-03-02T09:00"), COW, insemination));
        // A positive control-stage check linked to the insemination leaves nothing due 120 days
        // after it.
        assertEquals("", due(LocalDateTime.parse("2026-05-31T09:00"), COW, insemination, "{'id':'p','eventType':'pregnancyCheck','inseminationId':'i','stage':'control','result':'positive'}"));
        // The repeat is due repeatAfterDays after lastDoseDate, not after date: 3 + 7 gives the
        // 10th. It is reminded the day before at 11:00.
        String therapy = "{'id':'t','kind':'event','eventType':'treatment','parentId':'c','repeatTherapy':true,'repeatAfterDays':7,'medicine':'Lek','date':'2026-03-01','lastDoseDate':'2026-03-03'}";
        assertEquals("t:therapy-repeat 2026-03-10/2026-03-09/11 Sutra je planirano ponavljanje terapije. Lek · 10/03/2026. Evidentirajte novu primenu nakon obavljanja.\n",
            due(LocalDateTime.parse("2026-03-09T11:00"), COW, therapy));
        // The postpartum check falls 45 days after the birth. A postpartumCheck event naming the
        // birth through birthEventId suppresses it.
        String birth = "{'id':'b','kind':'event','eventType':'birth','parentId':'c','date':'2026-01-24'}";
        assertEquals("b:postpartum 2026-03-10/once Danas je kontrolni pregled 45 dana nakon teljenja. Evidentirajte pregled u kartonu.\n", due(LocalDateTime.parse("2026-03-10T09:00"), COW, birth));
        assertEquals("", due(LocalDateTime.parse("2026-03-10T09:00"), COW, birth, "{'id':'x','eventType':'postpartumCheck','birthEventId':'b'}"));
    }

    /**
     * An oil change is reminded a year later, starting the day before at 15:00, and not a minute
     * earlier. A newer oil event for the same machine replaces the older one, so nothing is due
     * for the older change.
     */
    @Test public void oilIsRemindedForTheNewestChangeOnly() throws Exception {
        String machine = "{'id':'t','kind':'machine','name':'Traktor'}";
        String older = "{'id':'o1','kind':'event','eventType':'oil','parentId':'t','date':'2025-03-10'}";
        assertEquals("o1:oil 2026-03-10/once Godišnja zamena ulja je sutra. Otvorite servisnu evidenciju.\n", due(LocalDateTime.parse("2026-03-09T15:00"), machine, older));
        assertEquals("", due(LocalDateTime.parse("2026-03-09T14:59"), machine, older));
        assertEquals("", due(LocalDateTime.parse("2026-03-09T15:00"), machine, older, older.replace("o1", "o2").replace("2025-03-10", "2025-09-01")));
    }

    /**
     * At 12:30 the next fixed hour is 15:00 that day. After 18:00 it is 8:00 the next day.
     */
    @Test public void remindersWakeAtTheFixedHours() {
        assertEquals(NOW.withHour(15), ReminderPlan.nextWake(NOW.withMinute(30)));
        assertEquals(NOW.plusDays(1).withHour(8), ReminderPlan.nextWake(NOW.withHour(18)));
    }
}
