package rs.welnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J9 to J12, J19 and J20: records, profile, sync, reminders, parcels and notification taps. */
public class RecordJobsTest extends AppTest {
    /**
     * Each call asks the bridge again, so the list always reflects the writes made so far.
     */
    JSONArray records() throws Exception {
        return (JSONArray) ok("records", "{}");
    }

    JSONObject find(String id) throws Exception {
        // This is a linear scan that re-reads the list on every access. It returns null when no
        // record has the id, and callers then fail on the null.
        for (int index = 0; index < records().length(); index++) if (records().getJSONObject(index).getString("id").equals(id)) return records().getJSONObject(index);
        return null;
    }

    JSONObject serverDocument() throws Exception {
        return cloud.farms.values().iterator().next().getJSONObject("document");
    }

    /**
     * With signIn's second argument false, both save and delete fail with the same message prefix,
     * and the final count of 0 shows neither wrote anything.
     */
    @Test public void recordsNeedAccess() throws Exception {
        signIn("milan@example.com", false);
        assertTrue(error("save", "{'kind':'cow','name':'Milka'}").startsWith("Vaša registracija je primljena."));
        assertTrue(error("delete", "{'id':'x'}").startsWith("Vaša registracija je primljena."));
        assertEquals(0, records().length());
    }

    @Test public void recordsAreSavedListedAgedAndDeleted() throws Exception {
        signIn("milan@example.com", true);
        String born = LocalDate.now().minusMonths(7).toString();
        String calf = ((JSONObject) ok("save", new JSONObject().put("kind", "calf").put("sex", "female").put("birthDate", born).put("tag", "RS1"))).getString("id");
        assertEquals("heifer", find(calf).getString("kind"));
        JSONArray batch = (JSONArray) ok("saveBatch", new JSONObject().put("records", new JSONArray()
            .put(json("{'id':'e1','kind':'event','eventType':'treatment','date':'2026-01-10'}").put("parentId", calf))
            .put(json("{'id':'m1','kind':'milk','month':'2026-01','liters':300}"))));
        assertEquals(2, batch.length());
        // m1 already covers 2026-01, so a second milk entry for that month is refused rather than
        // added.
        assertEquals("Za taj mesec već postoji unos. Izmenite postojeći unos.", error("save", "{'kind':'milk','month':'2026-01'}"));
        // The batch holds a valid m2 and an unknown kind. The count then stays at 3 (calf, e1,
        // m1), so m2 was not stored either and a failing batch writes nothing.
        assertEquals("Nepoznata kategorija.", error("saveBatch", "{'records':[{'id':'m2','kind':'milk','month':'2026-02'},{'kind':'car'}]}"));
        assertEquals(3, records().length());
        // Deleting the calf drops the count from 3 to 1, so its child event e1 goes with it and
        // only m1 remains.
        ok("delete", new JSONObject().put("id", calf));
        assertEquals(1, records().length());
        assertEquals("m1", records().getJSONObject(0).getString("id"));
        ok("saveDraft", "{'key':'milk:m1','data':'{}x'}");
        assertEquals("{}x", ok("draft", "{'key':'milk:m1'}"));
        // Saving an empty string clears the draft, and reading it back then gives "{}" instead of
        // the stored text.
        ok("saveDraft", "{'key':'milk:m1','data':''}");
        assertEquals("{}", ok("draft", "{'key':'milk:m1'}"));
    }

    @Test public void profileSettingsAndCustomCropsAreValidated() throws Exception {
        ok("register", farmer("milan@example.com"));
        // saveProfile keeps theme and normalises crops: the color #123abc comes back as #123ABC.
        // The firstName sent here is ignored and the registered name stays.
        JSONObject profile = (JSONObject) ok("saveProfile", json("{'theme':'dark','firstName':'Drugi','customCrops':{'crop:heljda':{'name':' Heljda ','color':'#123abc'}}}"));
        assertEquals("dark", profile.getString("theme"));
        assertEquals("Milan", profile.getString("firstName"));
        assertEquals("#123ABC", profile.getJSONObject("customCrops").getJSONObject("crop:heljda").getString("color"));
        assertEquals("Izaberite svetli ili tamni režim.", error("saveProfile", "{'theme':'blue'}"));
        // The Cyrillic name is compared against the existing crop psenica, so it counts as a
        // duplicate.
        assertEquals("Naziv kulture već postoji ili nije ispravan.", error("saveProfile", "{'customCrops':{'crop:psenica':{'name':'Пшеница','color':'#010101'}}}"));
        assertEquals("Boja kulture već je zauzeta ili nije ispravna.", error("saveProfile", "{'customCrops':{'crop:proso':{'name':'Proso','color':'#e5b600'}}}"));
        // The two refused saves did not touch the earlier dark theme.
        assertEquals("dark", ((JSONObject) ok("profile", "{}")).getString("theme"));
    }

    @Test public void syncUploadsAndAConflictIsResolvedWithArchives() throws Exception {
        signIn("milan@example.com", true);
        ok("save", "{'id':'c1','kind':'cow','name':'Milka','tag':'1'}");
        assertTrue(((JSONObject) ok("cloudStatus", "{}")).getBoolean("pending"));
        ok("sync", "{}");
        assertEquals(2, cloud.farms.values().iterator().next().getLong("version"));
        assertEquals("Milka", serverDocument().getJSONArray("records").getJSONObject(0).getString("name"));
        assertFalse(((JSONObject) ok("cloudStatus", "{}")).getBoolean("pending"));

        // These two edits make the server copy look as if another device changed the same cow and
        // uploaded version 3. The local save that follows then conflicts with it.
        serverDocument().getJSONArray("records").getJSONObject(0).put("name", "Šara");
        cloud.farms.values().iterator().next().put("version", 3);
        ok("save", "{'id':'c1','kind':'cow','name':'Mica','tag':'1'}");
        ok("sync", "{}");
        JSONObject status = (JSONObject) ok("cloudStatus", "{}");
        assertTrue(status.getBoolean("conflict"));
        assertEquals("Dva uređaja su izmenila iste podatke. Izaberite verziju u podešavanjima.", status.getString("error"));
        // Only a specific side is accepted as a choice; both is refused with its own message.
        assertEquals("Izaberite verziju za sporne podatke.", error("resolve", "{'choice':'both'}"));
        ok("resolve", "{'choice':'remote'}");
        assertEquals("Šara", find("c1").getString("name"));
        // Resolving leaves two archives behind.
        assertEquals(2, ((JSONArray) ok("archives", "{}")).length());
        // Resolving queued a one-off sync job. It finishes without rescheduling, and its upload
        // moves the server version from 3 to 4.
        assertEquals("job 142101 finished=true reschedule=false", Launcher.job());
        assertEquals(4, cloud.farms.values().iterator().next().getLong("version"));
        assertFalse(((JSONObject) ok("cloudStatus", "{}")).getBoolean("conflict"));
    }

    /** A cow inseminated 280 days ago calves in five days; reminders show from 10:00. */
    String dueCow() throws Exception {
        // The clock is set to 14 before any record exists, so the reminder is already due when
        // reminders are computed.
        hour(14);
        signIn("milan@example.com", true);
        ok("save", "{'id':'c1','kind':'cow','name':'Milka','tag':'7'}");
        ok("save", new JSONObject().put("id", "i1").put("kind", "event").put("eventType", "insemination").put("parentId", "c1").put("date", LocalDate.now().minusDays(280).toString()));
        // The trailing newline matches the format of titles(), which is compared to this string
        // directly.
        return "Krava Milka (br. 7) · teljenje\n";
    }

    @Test public void remindersComeAsNotificationsFromTheAlarmAfterBoot() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications are off while the alarm and jobs are rebuilt, so titles() stays empty
        // until the alarm fires with them on.
        shadowOf(manager).setNotificationsEnabled(false);
        String title = dueCow();
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Clearing every job and the reminder alarm means that everything seen after the boot
        // broadcast was scheduled by the boot handling itself.
        jobs.cancelAll();
        RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).cancel(Reminders.alarm(RuntimeEnvironment.getApplication()));
        assertEquals(null, alarms.peekNextScheduledAlarm());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Launcher.settle();
        // Boot schedules two pending jobs and a future alarm.
        assertEquals(2, jobs.getAllPendingJobs().size());
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        assertEquals("", titles());
        shadowOf(manager).setNotificationsEnabled(true);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Launcher.settle();
        assertEquals(title, titles());
    }

    @Test public void tappingAReminderOpensItsRecord() throws Exception {
        assertEquals(dueCow(), titles());
        // Sending the content intent starts MainActivity. newIntent then hands that start to the
        // running activity, the way a tap on a live app would.
        shown()[0].getNotification().contentIntent.send();
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        JSONObject opened = (JSONObject) ok("opened", "{}");
        assertEquals("c1", opened.getString("recordId"));
        assertEquals("cow", opened.getString("kind"));
    }

    @Test public void parcelResultSavesTheBoundaryOfItsOwnField() throws Exception {
        // The user id from signIn goes into the payload, because the result must name its owner.
        String user = signIn("milan@example.com", true);
        ok("save", "{'id':'f1','kind':'field','parcelNumber':'12/3','cadastralMunicipality':'Šabac'}");
        JSONObject payload = json("{'id':'f1','parcelNumber':'12/3','cadastralMunicipality':'Šabac','identity':'x','result':{'status':'found',"
            + "'geometry':{'type':'Polygon','coordinates':[[[19,44],[19.1,44],[19.1,44.1],[19,44]]]}}}").put("userId", user);
        // A found result stores the geometry under cadastralBoundary in the answer and the status
        // under parcelLookup on the field record.
        JSONObject saved = (JSONObject) ok("parcelResult", payload);
        assertEquals("Polygon", saved.getJSONObject("cadastralBoundary").getJSONObject("geometry").getString("type"));
        assertEquals("found", find("f1").getJSONObject("parcelLookup").getString("status"));
        // Changing only parcelNumber makes the result no longer match field f1, so it is refused.
        assertEquals("Rezultat provere ne odgovara ovoj parceli.", error("parcelResult", payload.put("parcelNumber", "99")));
    }
}
