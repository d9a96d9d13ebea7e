/*
 * Runs Store directly on the Robolectric application, with no activity or bridge. Each test gets
 * its own Store, which is closed afterwards. refused starts from a valid farmer form, replaces one
 * field, and returns the message register throws.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static rs.welnebex.app.AppTest.farmer;
import static rs.welnebex.app.AppTest.json;

import android.database.sqlite.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store: registration checks, record rules, drafts and the one-row update rule. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * JUnit creates a new instance per test, so every test opens its own Store.
     */
    final Store store = new Store(RuntimeEnvironment.getApplication());

    @After public void close() {
        store.close();
    }

    String refused(String field, String value) throws Exception {
        JSONObject form = farmer("milan@example.com").put(field, value);
        return assertThrows(Exception.class, () -> store.register(form)).getMessage();
    }

    @Test public void registrationChecksEachField() throws Exception {
        assertEquals("Popunite sva obavezna polja.", refused("town", " "));
        assertEquals("Unesite ispravnu mejl adresu.", refused("email", "milan@"));
        assertEquals("Proverite broj telefona.", refused("phone", "064 12"));
        assertEquals("Broj gazdinstva treba da sadrži samo cifre.", refused("farmId", "RS-1"));
        assertEquals("Šifra treba da ima najmanje 8 znakova.", refused("password", "kratka"));
        assertEquals("Šifre se ne podudaraju.", refused("passwordConfirm", "tajna12345"));
        // A leading 0 becomes +381 and separators drop: "064/123-4567" gives +381641234567. A
        // leading 00, as in "0038164123", gives +38164123, and a bare 381641 gains only the plus.
        assertEquals("+381641234567 +38164123 +381641", Store.normalizePhone("064/123-4567") + " " + Store.normalizePhone("0038164123") + " " + Store.normalizePhone("381641"));
    }

    @Test public void recordsKeepTheirRulesWhenSaved() throws Exception {
        store.register(farmer("milan@example.com"));
        // An event whose parentId names no record is refused.
        assertEquals("Povezana stavka više ne postoji.", assertThrows(Exception.class, () -> store.save(json("{'kind':'event','parentId':'none'}"))).getMessage());
        store.save(json("{'id':'c','kind':'heifer','sex':'female','calfTransition':{'to':'heifer'}}"));
        // Re-saving c as a bull keeps kind heifer and its calfTransition, so the stored transition
        // wins over the new kind.
        JSONObject kept = store.save(json("{'id':'c','kind':'bull'}"));
        assertEquals("heifer heifer", kept.getString("kind") + " " + kept.getJSONObject("calfTransition").getString("to"));
        // A cancelled insemination is saved with completed set to true.
        assertEquals(true, store.save(json("{'id':'i','kind':'event','eventType':'insemination','cancelled':true,'parentId':'c'}")).getBoolean("completed"));
        store.save(json("{'id':'g','kind':'event','parentId':'i'}"));
        // removalDueAt 1 lies long past, so saving this sold pig is refused.
        String overdue = "{'kind':'pig','status':'sold','removalStatus':'sold','removalDueAt':1}";
        assertEquals("Rok za brisanje ovog grla je istekao. Vrati se na evidenciju.", assertThrows(Exception.class, () -> store.save(json(overdue))).getMessage());
        // Only g is left after deleting c. Deletion took c and its direct child i but not i's own
        // child g.
        store.delete("c");
        JSONArray left = store.rawRecords();
        assertEquals("g", left.getJSONObject(0).getString("id"));
        assertEquals(1, left.length());
    }

    @Test public void removedRecordsTakeTheirDraftsAlong() throws Exception {
        store.register(farmer("milan@example.com"));
        store.save(json("{'id':'p','kind':'pig','status':'sold'}"));
        store.draft("pig:p:edit", "{\"a\":1}");
        store.draft("pig:q", "{\"b\":2}");
        // The raw UPDATE gives p an overdue removal without going through save, which would refuse
        // it. After that, records() drops p together with its pig:p:edit draft, while the pig:q
        // draft stays.
        store.getWritableDatabase().execSQL("UPDATE records SET data=? WHERE id=?", new Object[]{"{\"id\":\"p\",\"kind\":\"pig\",\"status\":\"sold\",\"removalStatus\":\"sold\",\"removalDueAt\":1}", "p"});
        assertEquals(0, store.records().length());
        assertEquals("{} {\"b\":2}", store.draft("pig:p:edit") + " " + store.draft("pig:q"));
    }

    @Test public void anUpdateMustChangeExactlyOneRow() {
        // Any count other than 1 raises SQLiteException, whether no row or two rows changed.
        Store.requireUpdated(1);
        assertThrows(SQLiteException.class, () -> Store.requireUpdated(0));
        assertThrows(SQLiteException.class, () -> Store.requireUpdated(2));
        // Nothing is registered in this test, and reading a draft then throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> store.draft("x"));
    }
}
