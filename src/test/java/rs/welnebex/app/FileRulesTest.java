/*
 * Checks two rules that run without the activity: which period texts ReportPeriod accepts and how
 * it names the file, and when ParcelResult.apply merges a lookup into a field record. FIELD is a
 * field record with an old boundary, and lookup builds a result for the same parcel and user u
 * around a chosen inner result. apply returns null to refuse, otherwise the updated record.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static rs.welnebex.app.AppTest.json;

import org.json.JSONObject;
import org.junit.Test;

/** ReportPeriod (report names) and ParcelResult (which lookups may change a field). */
public class FileRulesTest {
    @Test public void reportPeriodsAreMonthsOrRangesFromNewYear() {
        // A period is a month or a _do_ range starting on 1 January and ending on a real date in
        // the same year; a range of only 1 January is valid.
        assertTrue(ReportPeriod.valid("2026-12"));
        assertFalse(ReportPeriod.valid("2026-13"));
        assertFalse(ReportPeriod.valid("2026-02-01_do_2026-03-01"));
        assertFalse(ReportPeriod.valid("2026-01-01_do_2027-01-01"));
        assertFalse(ReportPeriod.valid("2026-01-01_do_2026-02-30"));
        assertTrue(ReportPeriod.valid("2026-01-01_do_2026-01-01"));
        assertEquals("WelneBex-Mesecni-izvestaj-2026-12.pdf", ReportPeriod.fileName("2026-12"));
        // A null period throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ReportPeriod.fileName(null));
    }

    static final String FIELD = "{'id':'f','kind':'field','parcelNumber':'12/3','cadastralMunicipality':'Šabac','cadastralBoundary':{'old':1}}";

    static JSONObject lookup(String result) throws Exception {
        return json("{'userId':'u','id':'f','parcelNumber':'12/3','cadastralMunicipality':'Šabac','identity':'i','result':" + result + "}");
    }

    @Test public void parcelResultsApplyOnlyToTheirOwnField() throws Exception {
        // apply refuses user v, a non-field record, an unknown status, and a found result whose
        // geometry is a Point.
        assertNull(ParcelResult.apply(json(FIELD), lookup("{'status':'not_found'}"), "v", 5));
        assertNull(ParcelResult.apply(json(FIELD.replace("field", "cow")), lookup("{'status':'not_found'}"), "u", 5));
        assertNull(ParcelResult.apply(json(FIELD), lookup("{'status':'maybe'}"), "u", 5));
        assertNull(ParcelResult.apply(json(FIELD), lookup("{'status':'found','geometry':{'type':'Point','coordinates':[1,2]}}"), "u", 5));
        // not_found drops the old boundary and writes parcelLookup with checkedAt from the clock
        // argument, version 3 and a single part for the parcel.
        JSONObject missing = ParcelResult.apply(json(FIELD), lookup("{'status':'not_found'}"), "u", 5);
        assertFalse(missing.has("cadastralBoundary"));
        assertEquals("{\"identity\":\"i\",\"status\":\"not_found\",\"checkedAt\":5,\"version\":3,\"parts\":[{\"parcelNumber\":\"12\\/3\",\"status\":\"not_found\"}]}",
            missing.getJSONObject("parcelLookup").toString());
        // partial keeps the given parts and writes a new boundary carrying the result's sourceId,
        // the record's parcel number and retrievedAt from the clock argument.
        JSONObject found = ParcelResult.apply(json(FIELD), lookup("{'status':'partial','parts':[{'n':1}],'sourceId':'s','geometry':{'type':'MultiPolygon','coordinates':[]}}"), "u", 5);
        assertEquals("[{\"n\":1}]", found.getJSONObject("parcelLookup").getJSONArray("parts").toString());
        assertEquals("s 12/3 5", found.getJSONObject("cadastralBoundary").getString("sourceId") + " " + found.getJSONObject("cadastralBoundary").getString("parcelNumber")
            + " " + found.getJSONObject("cadastralBoundary").getLong("retrievedAt"));
    }
}
