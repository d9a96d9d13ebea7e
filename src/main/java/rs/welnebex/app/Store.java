/*
 * Keeps a local SQLite store of farm accounts, their records, form drafts and sent markers, with
 * the signed-in account id held in shared preferences. Registration and login check the input,
 * hash passwords with salted PBKDF2 and set that session id; record, draft and sent queries are
 * then scoped by it. Record writes run under Cloud.LOCK inside one database transaction, check the
 * whole profile-plus-records document with DataBudget before writing, and call dirty() on a new
 * Cloud. Reading through records() also applies AnimalLifecycle.refresh and writes the results
 * back, while rawRecords() reads the stored rows without changing them.
 */
package rs.welnebex.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
    /**
     * Allowed record kinds; saveRecord rejects any other value, and the five cattle kinds listed
     * first are the ones whose stored kind is kept on edit.
     */
    static final Set<String> KINDS = new HashSet<>(Arrays.asList("cow","heifer","youngBull","bull","calf","pig","sheep","poultry","other","machine","field","milk","finance","event","document"));
    final Context context;

    /**
     * Only the application context is kept, so a Store can live longer than the component that
     * created it.
     */
    Store(Context c) { super(c, "welnebex.db", null, 1); context = c.getApplicationContext(); }

    /**
     * The UNIQUE email, phone and farm columns are what let register turn one constraint failure
     * into a duplicate-account message. Records and drafts are keyed per account, so the same id
     * may exist under two accounts. Including date in the sent key allows one marker per key per
     * date.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users(id TEXT PRIMARY KEY,email TEXT NOT NULL UNIQUE,phone TEXT NOT NULL UNIQUE,farm TEXT NOT NULL UNIQUE,salt TEXT NOT NULL,hash TEXT NOT NULL,profile TEXT NOT NULL)");
        db.execSQL("CREATE TABLE records(account TEXT NOT NULL,id TEXT NOT NULL,kind TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(account,id))");
        db.execSQL("CREATE TABLE drafts(account TEXT NOT NULL,key TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(account,key))");
        db.execSQL("CREATE TABLE sent(account TEXT NOT NULL,key TEXT NOT NULL,date TEXT NOT NULL,PRIMARY KEY(account,key,date))");
    }

    /**
     * An empty string means nobody is signed in; requireAccount turns that case into an exception.
     */
    String account() { return context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("account", ""); }
    /**
     * commit() writes synchronously, so an account() call made right after this already sees the
     * new id.
     */
    void setAccount(String id) { context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("account", id).commit(); }
    String requireAccount() { String a = account(); if (a.isEmpty()) throw new IllegalStateException("Prijavite se da nastavite."); return a; }

    /**
     * Strips everything but digits and '+', then rewrites local forms to +381. Example: "064
     * 123-4567" becomes "0641234567", then "+381641234567"; "00381641234567" becomes
     * "+381641234567" and is left alone after that because it now starts with '+'.
     */
    static String normalizePhone(String phone) {
        String p = phone.replaceAll("[^0-9+]", "");
        if (p.startsWith("00")) p = "+" + p.substring(2);
        if (p.startsWith("0")) p = "+381" + p.substring(1);
        else if (p.startsWith("381")) p = "+" + p;
        return p;
    }

    /**
     * Uses PBKDF2-HMAC-SHA256 with 150000 iterations and a 256-bit output (32 bytes, 44 Base64
     * characters). The salt arrives as Base64 text because that is how it is stored in users.salt.
     */
    static String hash(String password, String saltText) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(saltText, Base64.DEFAULT), 150000, 256);
        try { return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), Base64.NO_WRAP); } finally { spec.clearPassword(); }
    }

    synchronized JSONObject register(JSONObject in) throws Exception {
        // The nine fields are required and are trimmed before the emptiness test; passwordConfirm
        // is only compared later.
        for (String field : new String[]{"firstName","lastName","street","houseNumber","town","farmId","phone","email","password"}) if (in.optString(field).trim().isEmpty()) throw new Exception("Popunite sva obavezna polja.");
        // These normalized forms are the ones stored, and login applies the same rules so
        // identifiers match.
        String email = in.getString("email").trim().toLowerCase(Locale.ROOT), phone = normalizePhone(in.getString("phone")), farm = in.getString("farmId").replaceAll("\\s", "");
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw new Exception("Unesite ispravnu mejl adresu.");
        if (!phone.matches("\\+?[0-9]{8,15}")) throw new Exception("Proverite broj telefona.");
        if (!farm.matches("[0-9]{1,20}")) throw new Exception("Broj gazdinstva treba da sadrži samo cifre.");
        if (in.getString("password").length() < 8) throw new Exception("Šifra treba da ima najmanje 8 znakova.");
        if (!in.getString("password").equals(in.optString("passwordConfirm"))) throw new Exception("Šifre se ne podudaraju.");
        // Each account gets a random 24-byte salt (32 Base64 characters) next to its random UUID
        // id.
        String id = UUID.randomUUID().toString(); byte[] salt = new byte[24]; new SecureRandom().nextBytes(salt); String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        // The profile is a copy of every input field except the two password fields, so extra
        // client fields are stored as well.
        JSONObject profile = new JSONObject(in.toString()); profile.remove("password"); profile.remove("passwordConfirm");
        profile.put("id", id).put("email", email).put("phone", phone).put("farmId", farm).put("farmName", "Gazdinstvo " + in.getString("lastName")).put("vatRegistered", false).put("reminderHour", 9);
        ContentValues v = new ContentValues(); v.put("id", id); v.put("email", email); v.put("phone", phone); v.put("farm", farm); v.put("salt", saltText); v.put("hash", hash(in.getString("password"), saltText)); v.put("profile", profile.toString());
        // A UNIQUE violation on email, phone or farm is reported as one combined message.
        try { getWritableDatabase().insertOrThrow("users", null, v); } catch (SQLiteConstraintException e) { throw new Exception("Nalog sa tim mejlom, telefonom ili brojem gazdinstva već postoji na ovom uređaju."); }
        // A successful registration also signs the new account in.
        setAccount(id); return profile;
    }

    synchronized JSONObject login(JSONObject in) throws Exception {
        long now = System.currentTimeMillis(); SharedPreferences prefs = context.getSharedPreferences("security", Context.MODE_PRIVATE);
        // The lock is device-wide in the "security" preferences, not tied to one account.
        if (now < prefs.getLong("lockUntil", 0)) throw new Exception("Previše pokušaja. Pokušajte ponovo za minut.");
        // Any mode other than "phone" or "farm" falls back to the email column.
        String mode = in.optString("mode", "email"), column = mode.equals("phone") ? "phone" : mode.equals("farm") ? "farm" : "email", value = in.optString("identifier").trim();
        if (column.equals("email")) value = value.toLowerCase(Locale.ROOT); if (column.equals("phone")) value = normalizePhone(value); else if (column.equals("farm")) value = value.replaceAll("\\s", "");
        try (Cursor c = getReadableDatabase().query("users", null, column + "=?", new String[]{value}, null, null, null)) {
            // MessageDigest.isEqual compares the two hashes; on a match the session is set and the
            // fail counter and lock are cleared together.
            if (c.moveToFirst()) { byte[] expected = c.getString(c.getColumnIndexOrThrow("hash")).getBytes("UTF-8"), actual = hash(in.optString("password"), c.getString(c.getColumnIndexOrThrow("salt"))).getBytes("UTF-8"); if (MessageDigest.isEqual(expected, actual)) { setAccount(c.getString(c.getColumnIndexOrThrow("id"))); prefs.edit().clear().apply(); return profile(); } }
        }
        // Failures one to four store lockUntil 0; the fifth sets now + 60000 ms. Because the
        // counter is cleared only on success, the sixth and later failures each start a new
        // minute-long lock.
        int fails = prefs.getInt("fails", 0) + 1; prefs.edit().putInt("fails", fails).putLong("lockUntil", fails >= 5 ? now + 60000 : 0).apply(); throw new Exception("Podaci za prijavu ili šifra nisu ispravni.");
    }

    /**
     * Returns null when no users row matches the session id.
     */
    JSONObject profile() throws Exception {
        try (Cursor c = getReadableDatabase().query("users", new String[]{"profile"}, "id=?", new String[]{account()}, null, null, null)) { return c.moveToFirst() ? new JSONObject(c.getString(0)) : null; }
    }

    /**
     * Takes no lock or transaction itself; saveProfile wraps it in both.
     */
    JSONObject updateProfile(JSONObject patch) throws Exception {
        JSONObject profile = profile(); if (profile == null) throw new Exception("Prijavite se.");
        JSONObject updated = ProfileSettings.update(profile, patch);
        // The budget is checked on the merged profile plus the current stored records before
        // anything is written.
        DataBudget.check(DataBudget.document(updated, rawRecords()));
        ContentValues v = new ContentValues(); v.put("profile", updated.toString());
        // Exactly one users row must change, or requireUpdated throws.
        requireUpdated(getWritableDatabase().update("users", v, "id=?", new String[]{requireAccount()}));
        return updated;
    }

    // Applies lifecycle refresh, persists changed records, removes dropped ones together with their drafts.
    JSONArray records() throws Exception {
        // The lock and transaction make the refresh, its write-back and the draft cleanup apply
        // together or not at all.
        synchronized (Cloud.LOCK) {
            String account = requireAccount(); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                JSONArray out = new JSONArray(); Map<String, JSONObject> before = new HashMap<>();
                // before maps id to the stored record; entries left in it after the loop are the
                // records the refresh dropped.
                try (Cursor c = db.query("records", new String[]{"id"}, "account=?", new String[]{account}, null, null, null)) { while (c.moveToNext()) { JSONObject x = record(c.getString(0)); out.put(x); before.put(x.getString("id"), x); } }
                JSONArray refreshed = AnimalLifecycle.refresh(out, ZonedDateTime.now()); boolean changed = false;
                for (int i = 0; i < refreshed.length(); i++) {
                    JSONObject item = refreshed.getJSONObject(i), old = before.remove(item.getString("id"));
                    // Only records the refresh changed are rewritten and get a new updatedAt.
                    if (!Cloud.same(old, item)) { item.put("updatedAt", System.currentTimeMillis()); ContentValues values = new ContentValues(); values.put("kind", item.getString("kind")); values.put("data", item.toString()); requireUpdated(db.update("records", values, "account=? AND id=?", new String[]{account, item.getString("id")})); changed = true; }
                }
                for (String removed : before.keySet()) { db.delete("records", "account=? AND id=?", new String[]{account, removed}); changed = true; }
                // Draft keys are split on ':' and the second part is compared with dropped ids,
                // e.g. "edit:abc" is deleted when record abc was dropped. Keys without a ':' are
                // kept.
                if (!before.isEmpty()) { List<String> draftKeys = new ArrayList<>(); try (Cursor c = db.query("drafts", new String[]{"key"}, "account=?", new String[]{account}, null, null, null)) { while (c.moveToNext()) { String key = c.getString(0); String[] parts = key.split(":", -1); if (parts.length > 1 && before.containsKey(parts[1])) draftKeys.add(key); } } for (String key : draftKeys) db.delete("drafts", "account=? AND key=?", new String[]{account, key}); }
                // dirty() is called only when a record was rewritten or deleted.
                if (changed) new Cloud(context, this).dirty();
                db.setTransactionSuccessful(); return refreshed;
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Reads the stored JSON as is, with no lifecycle refresh and no writes.
     */
    JSONArray rawRecords() throws Exception {
        JSONArray out = new JSONArray(); String account = requireAccount();
        try (Cursor c = getReadableDatabase().query("records", new String[]{"id"}, "account=?", new String[]{account}, null, null, null)) { while (c.moveToNext()) out.put(record(c.getString(0))); }
        return out;
    }

    /**
     * Returns null when no row holds data for this id in the signed-in account.
     */
    JSONObject record(String id) throws Exception { String data = LargeText.read(getReadableDatabase(), "data", "records WHERE account=? AND id=?", new String[]{requireAccount(), id}); return data.isEmpty() ? null : new JSONObject(data); }

    /**
     * SQLite insert methods return -1 on failure, which this turns into an exception.
     */
    static void requireInserted(long rowId) {
        if (rowId < 0) throw new SQLiteException("Podaci nisu sačuvani. Proverite slobodan prostor i pokušajte ponovo.");
    }

    /**
     * A count of 0 means the row vanished; the exception makes the enclosing transaction roll
     * back.
     */
    static void requireUpdated(int count) {
        if (count != 1) throw new SQLiteException("Zapis nije sačuvan. Ponovo otvorite evidenciju i pokušajte ponovo.");
    }

    /**
     * If saveRecord throws, endTransaction runs without setTransactionSuccessful, so the write and
     * dirty() are rolled back together.
     */
    JSONObject save(JSONObject in) throws Exception { synchronized (Cloud.LOCK) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { JSONObject result = saveRecord(in); new Cloud(context, this).dirty(); db.setTransactionSuccessful(); return result; } finally { db.endTransaction(); }
    } }

    JSONObject saveProfile(JSONObject patch) throws Exception { synchronized (Cloud.LOCK) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { JSONObject result = updateProfile(patch); new Cloud(context, this).dirty(); db.setTransactionSuccessful(); return result; } finally { db.endTransaction(); }
    } }

    /**
     * Callers must already hold Cloud.LOCK and an open transaction; save and saveBatch provide
     * both.
     */
    private JSONObject saveRecord(JSONObject in) throws Exception {
        String account = requireAccount(), kind = in.optString("kind"), id = in.optString("id");
        if (!KINDS.contains(kind)) throw new Exception("Nepoznata kategorija."); if (id.isEmpty()) id = UUID.randomUUID().toString();
        // A record that names a parent can only be saved while that parent exists.
        if (!in.optString("parentId").isEmpty() && record(in.getString("parentId")) == null) throw new Exception("Povezana stavka više ne postoji.");
        JSONObject old = record(id);
        // Rejects saving an animal whose lifecycle mark has a removalDueAt already in the past,
        // checking the stored copy on edit and the incoming one on create.
        if (old != null && AnimalLifecycle.marked(old) && old.optLong("removalDueAt") > 0 && old.optLong("removalDueAt") <= System.currentTimeMillis()
            || old == null && AnimalLifecycle.marked(in) && in.optLong("removalDueAt") > 0 && in.optLong("removalDueAt") <= System.currentTimeMillis())
            throw new Exception("Rok za brisanje ovog grla je istekao. Vrati se na evidenciju.");
        // When an animal is edited from one cattle kind to another, the stored kind and its
        // transition fields win, so the lifecycle rules keep control of those values.
        if (old != null && AnimalLifecycle.animal(old) && Arrays.asList("cow","heifer","youngBull","bull","calf").contains(kind) && Arrays.asList("cow","heifer","youngBull","bull","calf").contains(old.optString("kind"))) {
            kind = old.getString("kind");
            in.put("kind", kind);
            for (String field : new String[]{"calfTransition", "calfRuleVersion", "calfRuleAdjustment", "heiferTransition", "youngTransition"}) if (old.has(field)) in.put(field, old.get(field));
        }
        // A cancelled insemination event is stored as completed.
        if (in.optString("eventType").equals("insemination") && in.optBoolean("cancelled")) in.put("completed", true);
        JSONObject record = AnimalLifecycle.prepareSave(in, old, System.currentTimeMillis()); record.put("id", id).put("updatedAt", System.currentTimeMillis());
        // Allows one milk record per month; the existing record with the same id is skipped so an
        // edit passes. records() here can also write lifecycle refreshes inside the same
        // transaction.
        if (kind.equals("milk")) { JSONArray all = records(); for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i); if (item.optString("kind").equals("milk") && item.optString("month").equals(record.optString("month")) && !item.optString("id").equals(id)) throw new Exception("Za taj mesec već postoji unos. Izmenite postojeći unos."); } }
        // Builds the would-be stored set, all current records with this id replaced by the new
        // one, so the budget check sees the result of the save.
        JSONArray saved = new JSONArray(); JSONArray all = rawRecords(); for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i); if (!id.equals(item.optString("id"))) saved.put(item); }
        saved.put(record); DataBudget.check(DataBudget.document(profile(), saved));
        ContentValues v = new ContentValues(); v.put("account", account); v.put("id", id); v.put("kind", kind); v.put("data", record.toString());
        // CONFLICT_REPLACE makes one call serve both create and edit on the (account, id) key.
        requireInserted(getWritableDatabase().insertWithOnConflict("records", null, v, SQLiteDatabase.CONFLICT_REPLACE)); return record;
    }

    /**
     * Runs every record in one transaction, so a failure anywhere saves none of the batch.
     */
    JSONArray saveBatch(JSONArray records) throws Exception { synchronized (Cloud.LOCK) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { JSONArray saved = new JSONArray(); for (int i = 0; i < records.length(); i++) saved.put(saveRecord(records.getJSONObject(i))); new Cloud(context, this).dirty(); db.setTransactionSuccessful(); return saved; } finally { db.endTransaction(); }
    } }

    /**
     * Deletes records whose parentId equals id, then the record itself; records() is used here, so
     * a lifecycle refresh may also be written in the same transaction.
     */
    void delete(String id) throws Exception { synchronized (Cloud.LOCK) {
        String account = requireAccount(); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { JSONArray all = records(); for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i); if (item.optString("parentId").equals(id)) db.delete("records", "account=? AND id=?", new String[]{account, item.getString("id")}); } db.delete("records", "account=? AND id=?", new String[]{account, id}); new Cloud(context, this).dirty(); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    } }

    /**
     * Empty data deletes the draft; otherwise the draft for the key is inserted or replaced.
     */
    void draft(String key, String data) { String account = requireAccount(); if (data.isEmpty()) { getWritableDatabase().delete("drafts", "account=? AND key=?", new String[]{account, key}); return; } ContentValues v = new ContentValues(); v.put("account", account); v.put("key", key); v.put("data", data); requireInserted(getWritableDatabase().insertWithOnConflict("drafts", null, v, SQLiteDatabase.CONFLICT_REPLACE)); }
    /**
     * A missing or empty draft is returned as "{}", so callers can always parse JSON.
     */
    String draft(String key) { String data = LargeText.read(getReadableDatabase(), "data", "drafts WHERE account=? AND key=?", new String[]{requireAccount(), key}); return data.isEmpty() ? "{}" : data; }
    boolean sent(String key, String date) { try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM sent WHERE account=? AND key=? AND date=?", new String[]{account(), key, date})) { return c.moveToFirst(); } }
    /**
     * REPLACE on the (account, key, date) key means marking the same key and date twice leaves one
     * row.
     */
    void markSent(String key, String date) { ContentValues v = new ContentValues(); v.put("account", account()); v.put("key", key); v.put("date", date); requireInserted(getWritableDatabase().insertWithOnConflict("sent", null, v, SQLiteDatabase.CONFLICT_REPLACE)); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
