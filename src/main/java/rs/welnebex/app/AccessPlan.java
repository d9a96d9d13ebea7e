/*
 * Works out a subscription access state from a server-supplied JSON record and a calendar day in a
 * fixed zone, then turns that state into user messages and reminders. evaluate copies the input,
 * picks one status through an ordered chain of checks, and adds derived fields such as active,
 * canRead and trialDaysLeft. message and reminder read those derived fields, so they expect a
 * result from evaluate rather than the raw record. nextWake gives the next instant at which the
 * evaluated state or reminder may change.
 */
package rs.welnebex.app;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public final class AccessPlan {
    /**
     * Every date comparison, the noon default time and the midnight and 9:00 wake times are taken
     * in this one zone, whatever the device zone is.
     */
    static final ZoneId ZONE = ZoneId.of("Europe/Belgrade");
    static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Only 1 or 12 months are accepted, and the end day is inclusive. For example, a start on the
     * 15th with 1 month ends on the 14th of the next month.
     */
    public static LocalDate end(LocalDate start, int months) {
        if (months != 1 && months != 12) throw new IllegalArgumentException("Izaberite mesec ili godinu.");
        return start.plusMonths(months).minusDays(1);
    }

    // Uses noon of the given day in the plan's zone as the server time.
    public static JSONObject evaluate(JSONObject state, LocalDate today) throws Exception {
        return evaluate(state, today,
            today.atTime(12, 0).atZone(ZONE).toInstant().toEpochMilli());
    }

    public static JSONObject evaluate(JSONObject state, LocalDate today, long serverNow)
        throws Exception {
        // Veterinarian records skip the status chain, so no status is set. Both active and canRead
        // are true only when active is set and accessBlocked is not.
        if (state.optBoolean("isVeterinarian")) return new JSONObject(state.toString())
            .put("active", state.optBoolean("active") && !state.optBoolean("accessBlocked"))
            .put("canRead", state.optBoolean("active") && !state.optBoolean("accessBlocked"))
            .put("serverNow", serverNow);
        // The toString round-trip makes a separate copy, so the fields added below never change
        // the caller's object.
        JSONObject result = new JSONObject(state.toString());
        boolean admin = state.optBoolean("isAdmin", false);
        String paidThrough = state.optString("paidThrough", "");
        String startsOn = state.optString("startsOn", "");
        String manualThrough = state.optString("manualThrough", "");
        String manualStartsOn = state.optString("manualStartsOn", "");
        String status;
        // The order of these checks is the priority. An admin flag wins over deactivation,
        // deactivation wins over a block, and a running trial wins over any paid or manual period.
        if (admin) status = "admin";
        else if (state.optBoolean("deactivated", false)) status = "deactivated";
        else if (state.optBoolean("accessBlocked", false))
            status = state.optString("blockedReason", "expired");
        else if (state.optLong("trialEndsAt") > serverNow && state.optLong("trialEndedAt") == 0)
            status = "trial";
        else if (inRange(today, startsOn, paidThrough)) status = "active";
        else if (inRange(today, manualStartsOn, manualThrough)) status = "manual";
        else if (!paidThrough.isEmpty() && !state.isNull("paidThrough")) {
            // This branch runs only when a paid period exists and today is outside it. Grace lasts
            // 5 days past paidThrough. With paidThrough on day D, today D+5 is grace and D+6 is
            // expired.
            LocalDate start = LocalDate.parse(startsOn), end = LocalDate.parse(paidThrough);
            status = today.isBefore(start) ? "scheduled"
                : today.isAfter(end.plusDays(5)) ? "expired" : "grace";
            result.put("graceThrough", end.plusDays(5).toString());
        } else if (!manualThrough.isEmpty() && !state.isNull("manualThrough"))
            status = today.isBefore(LocalDate.parse(manualStartsOn)) ? "scheduled" : "manual_expired";
        else status = state.optLong("trialEndsAt") > 0 ? "trial_expired" : "registration_pending";
        // Only these five statuses grant access. readOnly is always false here, so canRead simply
        // mirrors active.
        boolean active = status.equals("admin") || status.equals("active")
            || status.equals("grace") || status.equals("trial") || status.equals("manual");
        return result.put("today", today.toString())
            .put("serverNow", serverNow)
            .put("status", status).put("active", active).put("readOnly", false)
            .put("canRead", active)
            .put("trialDaysLeft", status.equals("trial") ? Math.min(14, Math.max(0,
                (long) Math.ceil((state.optLong("trialEndsAt") - serverNow) / 86_400_000.0))) : 0);
    }

    /**
     * Both bounds are inclusive. A JSON null read through optString can arrive as the text "null",
     * so that text is treated like an empty bound.
     */
    static boolean inRange(LocalDate today, String start, String end) {
        return !start.isEmpty() && !end.isEmpty() && !start.equals("null") && !end.equals("null")
            && !today.isBefore(LocalDate.parse(start)) && !today.isAfter(LocalDate.parse(end));
    }

    /**
     * Expects an ISO yyyy-MM-dd string and throws on anything else, including an empty string.
     */
    static String display(String isoDate) {
        return LocalDate.parse(isoDate).format(DISPLAY);
    }

    /**
     * Maps an evaluated status to its user text. Any status not matched here, such as a custom
     * blockedReason, gets the closing payment-pending text.
     */
    static String message(JSONObject state) {
        String status = state.optString("status");
        if (status.equals("deleted")) return "Ovaj nalog je trajno obrisan.";
        if (status.equals("login_required")) return "Prijava više ne važi. Odjavite se i prijavite ponovo.";
        if (status.equals("trial"))
            return "Probni period — preostalo još " + state.optInt("trialDaysLeft") + " dana. Sve funkcije su dostupne.";
        if (status.equals("manual")) return "Pristup je odobren. Možete da unosite podatke svog gazdinstva.";
        if (status.equals("trial_expired") || status.equals("manual_expired")
                || status.equals("expired"))
            return "Pristup blokiran. Podaci su sačuvani. Za nastavak korišćenja uplatite pretplatu i sačekajte potvrdu administratora.";
        if (status.equals("registration_pending") || status.equals("pending"))
            return "Vaša registracija je primljena. Obrada i odobravanje pristupa mogu trajati do 24 sata. Besplatnih 14 dana počinje od odobrenja.";
        if (status.equals("deactivated"))
            return "Nalog je deaktiviran. Podaci se čuvaju 30 dana od deaktivacije, zatim se trajno brišu. Za reaktivaciju se obratite podršci.";
        // Uses the graceThrough field that evaluate adds, so the state passed in must be an
        // evaluated one.
        if (status.equals("grace"))
            return "Vaša pretplata za WelneBex istekla je " + display(state.optString("paidThrough"))
                + " Pristup je produžen do " + display(state.optString("graceThrough"))
                + " Uplatite obnovu i sačekajte potvrdu administratora.";
        if (status.equals("expired"))
            return "Dodatnih 5 dana pristupa je isteklo. Za nastavak rada uplatite obnovu pretplate. Vaši podaci su sačuvani i biće dostupni nakon potvrde uplate.";
        if (status.equals("scheduled"))
            return "Vaš pristup počinje " + display(state.optString("startsOn"));
        if (status.equals("unknown") || status.equals("verify"))
            return "Povežite telefon sa internetom da proverimo pristup vašem nalogu.";
        return "Čeka se potvrda uplate. Nakon provere uplate administrator će aktivirati vaš nalog.";
    }

    // Subscription reminder for non-admins in grace or expired state, from 9:00 on.
    static ReminderPlan.Item reminder(JSONObject state, ZonedDateTime now) {
        String status = state.optString("status");
        if (state.optBoolean("isAdmin") || now.getHour() < 9) return null;
        if (status.equals("grace") || status.equals("expired")) {
            // While in grace the key includes today's date, so it changes each day. Once expired
            // it stays fixed until revision or paidThrough changes.
            String key = state.optLong("revision") + "/" + state.optString("paidThrough") + "/"
                + (status.equals("grace") ? now.toLocalDate().toString() : "expired");
            JSONObject content = new JSONObject();
            // JSONObject.put declares a checked exception, which is swallowed here because the
            // keys and values are constant.
            try {
                content.put("id", "subscription")
                    .put("kind", "subscription");
            } catch (Exception ignored) {
            }
            return new ReminderPlan.Item("subscription", key,
                status.equals("grace") ? "WelneBex · obnovite pretplatu"
                    : "WelneBex · pristup čeka obnovu",
                message(state), content);
        }
        return null;
    }

    /**
     * Picks the earlier of the next 9:00 (today if it has not passed yet, otherwise tomorrow) and
     * the next midnight. At 08:00 this gives 9:00 today. At 10:00 it gives midnight.
     */
    static long nextWake(ZonedDateTime now) {
        ZonedDateTime todayNine = now.toLocalDate().atTime(9, 0).atZone(ZONE);
        ZonedDateTime nine = todayNine.isAfter(now) ? todayNine : todayNine.plusDays(1);
        ZonedDateTime midnight = now.toLocalDate().plusDays(1).atStartOfDay(ZONE);
        return Math.min(nine.toInstant().toEpochMilli(), midnight.toInstant().toEpochMilli());
    }
}
