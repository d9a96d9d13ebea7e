/*
 * Checks AccessPlan.evaluate against a fixed day, together with the helpers that use its output:
 * message, end, reminder and nextWake. state parses a single-quoted JSON text and evaluates it on
 * that day, and status reads back just the status field. The cases pin the order among statuses,
 * the five-day grace, trial day counts, period lengths, and the reminder and wake times in
 * AccessPlan.ZONE.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static rs.welnebex.app.AppTest.json;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.Test;

/** The access rules every write and reminder rests on. */
public class AccessPlanTest {
    /**
     * Every evaluation runs on this date, so each expected date below is counted from 2026-03-10.
     */
    static final LocalDate DAY = LocalDate.parse("2026-03-10");

    static JSONObject state(String text) throws Exception {
        return AccessPlan.evaluate(json(text), DAY);
    }

    static String status(String text) throws Exception {
        return state(text).getString("status");
    }

    /**
     * Each line drops the flag that won on the line above, so admin outranks deactivated, then
     * deleted, then expired; a paid range covering the day outranks a manual one, and a manual
     * range alone gives manual.
     */
    @Test public void statusesFollowTheirPriority() throws Exception {
        assertEquals("admin", status("{'isAdmin':true,'deactivated':true}"));
        assertEquals("deactivated", status("{'deactivated':true,'accessBlocked':true}"));
        assertEquals("deleted", status("{'accessBlocked':true,'blockedReason':'deleted','startsOn':'2026-03-01','paidThrough':'2026-03-31'}"));
        assertEquals("expired", status("{'accessBlocked':true}"));
        assertEquals("active", status("{'startsOn':'2026-03-10','paidThrough':'2026-03-10','manualStartsOn':'2026-01-01','manualThrough':'2026-12-31'}"));
        assertEquals("manual", status("{'manualStartsOn':'2026-01-01','manualThrough':'2026-03-10'}"));
        // A range starting tomorrow, paid or manual, is scheduled, and the last line shows it is
        // not active.
        assertEquals("scheduled", status("{'startsOn':'2026-03-11','paidThrough':'2026-04-10'}"));
        assertEquals("scheduled", status("{'manualStartsOn':'2026-03-11','manualThrough':'2026-04-10'}"));
        // A manual range that ended yesterday reads manual_expired, and with no range set at all
        // the status is registration_pending.
        assertEquals("manual_expired", status("{'manualStartsOn':'2026-01-01','manualThrough':'2026-03-09'}"));
        assertEquals("registration_pending", status("{'paidThrough':null,'startsOn':null}"));
        assertFalse(state("{'startsOn':'2026-03-11','paidThrough':'2026-04-10'}").getBoolean("active"));
    }

    @Test public void graceRunsFiveDaysPastThePaidRange() throws Exception {
        // Paid through 03-05, grace ends five days later on 03-10, the test day itself, so access
        // is still active; paid through 03-04 the grace would end on 03-09 and the status is
        // expired.
        JSONObject grace = state("{'startsOn':'2026-02-05','paidThrough':'2026-03-05'}");
        assertEquals("grace", grace.getString("status"));
        assertTrue(grace.getBoolean("active"));
        assertEquals("2026-03-10", grace.getString("graceThrough"));
        // Both dates in the message are written as dd/MM/yyyy.
        assertEquals("Vaša pretplata za WelneBex istekla je 05/03/2026 Pristup je produžen do 10/03/2026 Uplatite obnovu i sačekajte potvrdu administratora.",
            AccessPlan.message(grace));
        assertEquals("expired", status("{'startsOn':'2026-02-04','paidThrough':'2026-03-04'}"));
    }

    @Test public void trialCountsWholeDaysLeftUpToFourteen() throws Exception {
        // A trial ending 24 hours and 1 ms after noon on the test day counts 2 days left, and one
        // ending 30 days ahead is capped at 14.
        long noon = DAY.atTime(12, 0).atZone(AccessPlan.ZONE).toInstant().toEpochMilli();
        JSONObject trial = state("{'trialEndsAt':" + (noon + 86_400_000L + 1) + "}");
        assertEquals("trial", trial.getString("status"));
        assertEquals(2, trial.getInt("trialDaysLeft"));
        assertEquals("Probni period — preostalo još 2 dana. Sve funkcije su dostupne.", AccessPlan.message(trial));
        assertEquals(14, state("{'trialEndsAt':" + (noon + 30L * 86_400_000L) + "}").getInt("trialDaysLeft"));
        // An end later the same day with trialEndedAt set, and an end exactly at noon, both read
        // trial_expired.
        assertEquals("trial_expired", status("{'trialEndsAt':" + (noon + 1000) + ",'trialEndedAt':1}"));
        assertEquals("trial_expired", status("{'trialEndsAt':" + noon + "}"));
    }

    @Test public void veterinariansAreActiveOnlyUnblocked() throws Exception {
        // A veterinarian gets canRead and no status field at all, and accessBlocked overrides the
        // active flag.
        JSONObject vet = state("{'isVeterinarian':true,'active':true}");
        assertTrue(vet.getBoolean("canRead"));
        assertFalse(vet.has("status"));
        assertFalse(state("{'isVeterinarian':true,'active':true,'accessBlocked':true}").getBoolean("active"));
    }

    @Test public void messagesFallBackToAwaitingPayment() throws Exception {
        // message also accepts a bare status object, not only the output of evaluate.
        assertEquals("Čeka se potvrda uplate. Nakon provere uplate administrator će aktivirati vaš nalog.", AccessPlan.message(json("{'status':'payment_review'}")));
        assertEquals("Vaš pristup počinje 11/03/2026", AccessPlan.message(state("{'startsOn':'2026-03-11','paidThrough':'2026-04-10'}")));
        assertEquals("Povežite telefon sa internetom da proverimo pristup vašem nalogu.", AccessPlan.message(json("{'status':'verify'}")));
    }

    @Test public void periodsEndTheDayBeforeTheSameDateLater() {
        // end gives the day before the same date n months on: 03-10 plus one month ends 04-09, and
        // from 03-31 it ends 04-29, the day before the clamped 04-30; a count of 3 throws.
        assertEquals(LocalDate.parse("2026-04-09"), AccessPlan.end(DAY, 1));
        assertEquals(LocalDate.parse("2027-03-09"), AccessPlan.end(DAY, 12));
        assertEquals(LocalDate.parse("2026-04-29"), AccessPlan.end(LocalDate.parse("2026-03-31"), 1));
        assertThrows(IllegalArgumentException.class, () -> AccessPlan.end(DAY, 3));
    }

    @Test public void subscriptionReminderRepeatsDailyInGraceOnlyFromNine() throws Exception {
        JSONObject grace = json("{'status':'grace','revision':3,'paidThrough':'2026-03-05','graceThrough':'2026-03-10'}");
        ZonedDateTime nine = DAY.atTime(9, 0).atZone(AccessPlan.ZONE);
        // The slot joins revision, paidThrough and graceThrough with slashes; for an expired
        // account the last part is the word expired.
        assertEquals("3/2026-03-05/2026-03-10", AccessPlan.reminder(grace, nine).slot);
        assertEquals("WelneBex · obnovite pretplatu", AccessPlan.reminder(grace, nine).title);
        // One minute before nine there is no reminder, and none for an admin or an active account.
        assertNull(AccessPlan.reminder(grace, nine.minusMinutes(1)));
        assertNull(AccessPlan.reminder(grace.put("isAdmin", true), nine));
        assertEquals("3/2026-03-05/expired", AccessPlan.reminder(json("{'status':'expired','revision':3,'paidThrough':'2026-03-05'}"), nine.plusDays(4)).slot);
        assertNull(AccessPlan.reminder(json("{'status':'active'}"), nine));
    }

    @Test public void accessWakesAtNineAndAtMidnight() {
        // Before nine the next wake is nine the same day; after nine it is the following midnight.
        assertEquals(DAY.atTime(9, 0).atZone(AccessPlan.ZONE).toInstant().toEpochMilli(), AccessPlan.nextWake(DAY.atTime(8, 0).atZone(AccessPlan.ZONE)));
        assertEquals(DAY.plusDays(1).atStartOfDay(AccessPlan.ZONE).toInstant().toEpochMilli(), AccessPlan.nextWake(DAY.atTime(10, 0).atZone(AccessPlan.ZONE)));
    }
}
