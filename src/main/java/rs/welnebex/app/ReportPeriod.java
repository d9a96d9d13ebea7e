/*
 * Validates report period strings and builds PDF file names from them. A period is either a month
 * "YYYY-MM" or a range from January 1 to a later date in the same year, joined by "_do_".
 */
package rs.welnebex.app;

import java.time.LocalDate;
import java.time.YearMonth;

final class ReportPeriod {
    static boolean valid(String period) {
        if (period == null) return false;
        try {
            // The regex limits years to 1900–2199 and months to 01–12; YearMonth.parse rejects
            // anything else.
            if (period.matches("(19|20|21)[0-9]{2}-(0[1-9]|1[0-2])")) {
                YearMonth.parse(period);
                return true;
            }
            // substring(14) skips the 10-character start and "_do_"; LocalDate.parse checks the
            // end's day, and an end in another year or before the start fails.
            if (!period.matches("(19|20|21)[0-9]{2}-01-01_do_(19|20|21)[0-9]{2}-[0-9]{2}-[0-9]{2}")) return false;
            LocalDate start = LocalDate.parse(period.substring(0, 10));
            LocalDate end = LocalDate.parse(period.substring(14));
            return start.getYear() == end.getYear() && !end.isBefore(start);
        } catch (Exception ignored) { return false; }
    }
    /**
     * Periods containing "_do_" get the annual label, and all others get the monthly one.
     */
    static String fileName(String period) {
        if (!valid(period)) throw new IllegalArgumentException("Neispravan period izveštaja.");
        return "WelneBex-" + (period.contains("_do_") ? "Godisnji" : "Mesecni") +
                "-izvestaj-" + period + ".pdf";
    }
}
