/*
 * JUnit checks for the three-way sync merge. A base, a local and a remote document, each holding
 * records and settings, go through Cloud.merged with an optional prefer side. The merged document
 * is compared as text with double quotes turned into single ones. Conflict labels collect in a
 * shared list. Some cases go to StructuralMerge.resolve or Cloud.same directly.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static rs.welnebex.app.AppTest.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Cloud.merge and merged, and StructuralMerge: conflicts, deletions and their resolution. */
public class MergeTest {
    /**
     * Builds a document of the form {records:[...], settings:{...}} from two comma-separated
     * fragments.
     */
    static JSONObject doc(String records, String settings) throws Exception {
        return json("{'records':[" + records + "],'settings':{" + settings + "}}");
    }

    static final String COW = "{'id':'c','kind':'cow','name':'Milka','tag':'1','updatedAt':1}";
    /**
     * JUnit creates a fresh instance per test, so this list starts empty in each test. Within one
     * test, merged keeps appending to it.
     */
    List<String> conflicts = new ArrayList<>();

    String merged(JSONObject base, JSONObject local, JSONObject remote, String prefer) throws Exception {
        return Cloud.merged(base, local, remote, prefer, conflicts).toString().replace('"', '\'');
    }

    /**
     * Local edits c and deletes d; remote leaves both as in base, adds n and changes the theme.
     * Each one-sided change wins: c carries local's edit, d stays deleted, and n and the dark
     * theme come from remote.
     */
    @Test public void aChangeOnOneSideWinsAndDeletionsCarry() throws Exception {
        JSONObject base = doc(COW + ",{'id':'d','kind':'cow','tag':'2'}", "'theme':'light'");
        JSONObject local = doc(COW.replace("Milka", "Mica").replace("'updatedAt':1", "'updatedAt':5"), "'theme':'light'");
        JSONObject remote = doc(COW + ",{'id':'d','kind':'cow','tag':'2'},{'id':'n','kind':'pig'}", "'theme':'dark'");
        assertEquals("{'records':[{'id':'c','kind':'cow','name':'Mica','tag':'1','updatedAt':5},{'id':'n','kind':'pig'}],'settings':{'theme':'dark'}}", merged(base, local, remote, ""));
        assertTrue(conflicts.isEmpty());
        // With an empty base, identical sides merge to that record, and settings come out empty.
        assertEquals("{'records':[" + COW + "],'settings':{}}", merged(json("{}"), doc(COW, ""), doc(COW, ""), ""));
    }

    /**
     * Both sides change name, while only remote changes updatedAt. Without a preference the local
     * name stays, the remote updatedAt is taken and the path items.c.name is reported. With prefer
     * remote, remote's name wins.
     */
    @Test public void bothSidesChangingAFieldIsAConflictThatPreferSettles() throws Exception {
        JSONObject base = doc(COW, ""), local = doc(COW.replace("Milka", "Mica"), ""), remote = doc(COW.replace("Milka", "Šara").replace("'updatedAt':1", "'updatedAt':9"), "");
        assertTrue(merged(base, local, remote, "").contains("'name':'Mica','tag':'1','updatedAt':9"));
        assertEquals("[items.c.name]", conflicts.toString());
        assertTrue(merged(base, local, remote, "remote").contains("'name':'Šara'"));
    }

    /**
     * parcelLookup is taken from remote even though local changed it too, and this is not counted
     * as a conflict.
     */
    @Test public void vetAndCadastralDataComeFromTheServer() throws Exception {
        String field = "{'id':'f','kind':'field','name':'Njiva','parcelLookup':{'status':'found'}}";
        JSONObject base = doc(field, ""), local = doc(field.replace("found", "partial"), ""), remote = doc(field.replace("found", "not_found"), "");
        assertTrue(merged(base, local, remote, "").contains("'status':'not_found'"));
        // Local's deletion still applies when remote changed only parcelLookup, and
        // vetAppointments likewise come from remote.
        assertEquals("{'records':[],'settings':{}}", merged(base, doc("", ""), remote, ""));
        assertTrue(merged(doc(COW, ""), doc(COW.replace("}", ",'vetAppointments':[1]}"), ""), doc(COW.replace("}", ",'vetAppointments':[2]}"), ""), "").contains("'vetAppointments':[2]"));
        assertTrue(conflicts.isEmpty());
        // Once remote renames the field that local deleted, the whole record item items.f is
        // reported.
        merged(base, doc("", ""), doc(field.replace("Njiva", "Livada"), ""), "");
        assertEquals("[items.f]", conflicts.toString());
    }

    /**
     * customCrops merge key by key, so crops added on each side under different keys both survive.
     */
    @Test public void customCropsMergeByKeyAndABadResultIsAConflict() throws Exception {
        String heljda = "'crop:heljda':{'name':'Heljda','color':'#111111'}", proso = "'crop:proso':{'name':'Proso','color':'#222222'}";
        assertTrue(merged(doc("", ""), doc("", "'customCrops':{" + heljda + "}"), doc("", "'customCrops':{" + proso + "}"), "").contains("'crop:proso'"));
        assertTrue(conflicts.isEmpty());
        // Two crops given the same color are reported as settings.customCrops. Prefer local then
        // drops remote's crop.
        String local = merged(doc("", ""), doc("", "'customCrops':{" + heljda + "}"), doc("", "'customCrops':{" + proso.replace("#222222", "#111111") + "}"), "local");
        assertEquals("[settings.customCrops]", conflicts.toString());
        assertFalse(local.contains("crop:proso"));
    }

    /**
     * Local adds an event for c while remote deletes c. They cannot coexist, so a conflict is
     * reported. Prefer remote drops both, and prefer local keeps the event.
     */
    @Test public void recordsThatCannotCoexistAreTakenWholeFromTheChosenSide() throws Exception {
        String event = "{'id':'e','kind':'event','parentId':'c','eventType':'insemination'}";
        JSONObject base = doc(COW, ""), local = doc(COW + "," + event, ""), remote = doc("", "");
        merged(base, local, remote, "");
        assertEquals("[Povezani zapis je obrisan]", conflicts.toString());
        assertEquals("{'records':[],'settings':{}}", merged(base, local, remote, "remote"));
        assertTrue(merged(base, local, remote, "local").contains("'id':'e'"));
        conflicts.clear();
        // Two cows under different ids with the same tag are reported as a duplicate animal
        // number.
        merged(doc("", ""), doc(COW, ""), doc(COW.replace("'c'", "'x'"), ""), "");
        assertEquals("[Dupliran broj životinje]", conflicts.toString());
        // Two milk records for the same month make resolve throw, even with a side chosen.
        JSONArray milks = doc("{'id':'a','kind':'milk','month':'1'},{'id':'b','kind':'milk','month':'1'}", "").getJSONArray("records");
        assertThrows(Exception.class, () -> StructuralMerge.resolve(milks, new JSONArray(), milks, new JSONArray(), "local", new ArrayList<>()));
    }

    /**
     * Key order is ignored and 1 equals "1", but array order counts, and 1 differs from 1.0 as
     * text.
     */
    @Test public void sameIgnoresKeyOrderAndComparesScalarsAsText() throws Exception {
        assertTrue(Cloud.same(json("{'a':1,'b':[1,'x']}"), json("{'b':['1','x'],'a':'1'}")));
        assertFalse(Cloud.same(json("{'a':[1,2]}"), json("{'a':[2,1]}")));
        assertFalse(Cloud.same(json("{'a':1}"), json("{'a':1.0}")));
    }
}
