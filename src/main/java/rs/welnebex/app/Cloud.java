/*
 * Keeps each account's farm records and synced profile settings in step with one server document
 * by three-way merging a stored base, a local snapshot and the remote copy. Per account,
 * cloud_meta holds the last agreed base, its server version, a generation counter that dirty()
 * raises on each local edit, any pending conflict and the last error. sync() reads the server
 * version, fetches the document only when it moved, merges, then stores a conflict, writes the
 * result locally, or uploads it with an expected version and retries. Sign-up, login and token
 * refresh go through http(), and the login session is kept encrypted under an Android Keystore
 * AES-GCM key. Database steps are serialized on LOCK while network calls run outside it, so
 * account and generation are checked again after each call.
 */
package rs.welnebex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Cloud {
    /**
     * Static, so every Cloud instance serializes its database read-modify-write steps on one
     * monitor, including the instance kick() builds with its own Store. Network calls are made
     * outside it.
     */
    static final Object LOCK = new Object();
    final Context context;
    final Store store;
    /**
     * The application context is kept rather than the caller's, so a held Cloud does not keep a
     * shorter-lived context reachable.
     */
    Cloud(Context c, Store s) { context = c.getApplicationContext(); store = s; }
    /**
     * One cloud_meta row per account. Its defaults mean a base of '{}' without a records key,
     * version 0, generation 0 and no error or conflict. cloud_archive keeps timestamped copies of
     * whole documents.
     */
    static void init(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_meta(account TEXT PRIMARY KEY,base TEXT NOT NULL DEFAULT '{}',version INTEGER NOT NULL DEFAULT 0,generation INTEGER NOT NULL DEFAULT 0,last_sync INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '',conflict TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_archive(account TEXT NOT NULL,stamp INTEGER NOT NULL,document TEXT NOT NULL)");
    }
    /**
     * Shape of a document with nothing in it, used as the base when the stored base has no records
     * key yet.
     */
    static JSONObject empty() throws Exception { return new JSONObject("{\"records\":[],\"settings\":{}}"); }
    /**
     * Creates the table and the row on demand. INSERT OR IGNORE makes repeated calls harmless, so
     * callers use it before any UPDATE on cloud_meta. A fresh row yields base {} and an empty
     * conflict string, and an empty string means there is no conflict.
     */
    JSONObject meta(String account) throws Exception {
        init(store.getWritableDatabase()); store.getWritableDatabase().execSQL("INSERT OR IGNORE INTO cloud_meta(account) VALUES(?)", new Object[]{account});
        JSONObject o; try (Cursor c = store.getReadableDatabase().rawQuery("SELECT version,generation,last_sync,error FROM cloud_meta WHERE account=?", new String[]{account})) {
                c.moveToFirst();
                o = new JSONObject().put("version", c.getLong(0)).put("generation", c.getLong(1)).put("lastSync", c.getLong(2)).put("error", c.getString(3));
            }
        return o.put("base", new JSONObject(LargeText.read(store.getReadableDatabase(), "base", "cloud_meta WHERE account=?", new String[]{account}))).put("conflict", LargeText.read(store.getReadableDatabase(), "conflict", "cloud_meta WHERE account=?", new String[]{account}));
    }
    /**
     * sync() reads generation before its network work and compares it afterwards. If an edit
     * raises it from 4 to 5 in between, sync sees 5 and does not overwrite the edit.
     */
    void dirty() throws Exception { String a = store.requireAccount(); meta(a); store.getWritableDatabase().execSQL("UPDATE cloud_meta SET generation=generation+1 WHERE account=?", new Object[]{a}); }
    /**
     * Only profile keys listed in ProfileSettings.KEYS are synced. Other profile fields stay
     * local. The records source depends on whether AccessStore reports active access.
     */
    JSONObject snapshot() throws Exception {
        JSONObject prof = store.profile(), set = new JSONObject();
        for (String k:ProfileSettings.KEYS) if (prof.has(k)) set.put(k, prof.get(k));
        return new JSONObject().put("records", new AccessStore(context, store).active() ? store.records() : store.rawRecords()).put("settings", set);
    }
    /**
     * The budget check runs before anything is deleted, so an oversized document leaves local data
     * untouched. Every record needs id and kind, because getString throws, and that rolls back the
     * delete along with the inserts. The whole record object is stored as data. Settings are
     * written inside the same transaction.
     */
    void apply(JSONObject doc) throws Exception {
        DataBudget.check(doc);
        SQLiteDatabase db = store.getWritableDatabase(); String a = store.requireAccount(); db.beginTransaction();
        try {
            db.delete("records", "account=?", new String[]{a}); JSONArray arr = doc.getJSONArray("records");
            for (int i = 0; i < arr.length(); i++) { JSONObject r = arr.getJSONObject(i); ContentValues c = new ContentValues(); c.put("account", a); c.put("id", r.getString("id")); c.put("kind", r.getString("kind")); c.put("data", r.toString()); db.insertOrThrow("records", null, c); }
            store.updateProfile(doc.getJSONObject("settings")); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    /**
     * Records doc as the newly agreed base at that server version, stamps last_sync, and clears
     * error and conflict together.
     */
    void base(String a, JSONObject doc, long version) throws Exception { store.getWritableDatabase().execSQL("UPDATE cloud_meta SET base=?,version=?,last_sync=?,error='',conflict='' WHERE account=?", new Object[]{doc.toString(), version, System.currentTimeMillis(), a}); }
    /**
     * The server address can be overridden through a system property. KEY is sent as the apikey
     * header on every request.
     */
    static final String URL = System.getProperty("welnebex.cloud", "https://gazda-cloud.example"), KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * While true, the sync loop returns without writing anything. It is volatile because one
     * thread sets it and the sync worker reads it.
     */
    static volatile boolean editing;
    /**
     * A per-thread cancel flag. When absent, checkCancelled does nothing.
     */
    static final ThreadLocal<AtomicBoolean> cancelCheck = new ThreadLocal<>();
    /**
     * Maps a job's cancel flag to its open connection, so another thread can disconnect a request
     * that is blocked.
     */
    static final ConcurrentHashMap<AtomicBoolean, HttpURLConnection> jobConnections = new ConcurrentHashMap<>();
    /**
     * worker runs syncs and logout calls one at a time. workerCancel is separate, so a disconnect
     * does not wait in the queue behind the sync it is meant to stop.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(), workerCancel = Executors.newSingleThreadExecutor();
    /**
     * Read and written only under Cloud.class in kick(). It stops a second sync from being queued
     * while one is pending or running.
     */
    static boolean running;
    /**
     * Throws InterruptedException on purpose: recordError skips that type, so a postponed sync
     * leaves no error text behind.
     */
    static void checkCancelled() throws InterruptedException {
        AtomicBoolean cancelled = cancelCheck.get(); if (cancelled != null && cancelled.get()) throw new InterruptedException("Sinhronizacija je odložena.");
    }
    /**
     * Removing the entry first means one connection is disconnected only once. The disconnect
     * makes the blocked read inside http() fail.
     */
    static void cancelNetwork(AtomicBoolean cancelled) {
        HttpURLConnection connection = jobConnections.remove(cancelled); if (connection != null) workerCancel.execute(connection::disconnect);
    }
    /**
     * Returns the parsed body, a JSONObject or JSONArray or another JSON value, or an empty
     * JSONObject for an empty body. Callers cast it to the type they expect. Any status of 400 or
     * more becomes a PasswordRecovery.ServiceError.
     */
    static Object http(String path, String method, JSONObject body, String token) throws Exception {
        checkCancelled();
        // Connect timeout of 12 s. The read timeout below is 180 s for the two whole-document
        // calls and 18 s for all others.
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection(); c.setConnectTimeout(12000);
        // Sinhronizacija i preuzimanje celog dokumenta imaju duži rok čitanja.
        c.setReadTimeout(path.equals("/rest/v1/rpc/gazda_sync") || path.startsWith("/rest/v1/gazda_farms?select=version,document") ? 180000 : 18000);
        // Redirects are not followed, so requests go only to the configured server.
        c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setRequestProperty("apikey", KEY); c.setRequestProperty("Content-Type", "application/json");
        if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        // Registered before any I/O, so a cancel from another thread can stop a connect or read
        // that is in progress. The two-argument remove in finally drops only this connection's
        // entry.
        AtomicBoolean cancelled = cancelCheck.get(); if (cancelled != null) jobConnections.put(cancelled, c);
        try {
            // Catches a cancel that arrived between the first check and the registration just
            // above.
            checkCancelled();
            if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); } }
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream(); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                // Reads 8 KB at a time and gives up once the buffer passes 40,000,000 bytes.
                // Because the check follows each write, at most one chunk more than the limit is
                // held.
                if (in != null) { byte[] b=new byte[8192]; for(int n; (n=in.read(b))!=-1;) { raw.write(b,0,n); if(raw.size()>40000000) throw new Exception("Paket podataka je prevelik.");} }
                String text = raw.toString("UTF-8"); Object value = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
                // The error code comes from error_code, then code. The message comes from message,
                // msg, error_description, then a default. Checks run in order: specific email
                // codes first, then any /auth path whose code does not start with "email" gets one
                // generic login message, and all other errors keep the server message. For
                // example, /auth/v1/token with code invalid_grant shows the generic message, while
                // a /rest call answering 409 shows its own message.
                if (code >= 400) { JSONObject e = value instanceof JSONObject ? (JSONObject) value : new JSONObject(); String err = e.optString("error_code", e.optString("code")), msg = e.optString("message", e.optString("msg", e.optString("error_description", "Povezivanje nije uspelo."))); String translated = err.equals("email_address_not_authorized") ? "Slanje mejla trenutno nije dostupno. Obratite se WelneBex podršci." : err.contains("email") && err.contains("rate") ? "Dostignut je limit za slanje mejlova. Pokušajte kasnije." : err.equals("email_not_confirmed") ? "Potvrdite mejl adresu, pa se prijavite." : path.startsWith("/auth") && !err.startsWith("email") ? "Prijava nije uspela. Proverite podatke ili pokušajte kasnije." : msg; throw new PasswordRecovery.ServiceError(code, err, translated); }
                return value;
            }
        } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
            // Unknown host, timeouts and refused connections all map to one offline message that
            // points to the data kept on the phone.
            throw new Exception("Nema veze sa serverom. Sačuvani podaci su dostupni na telefonu.");
        } catch (SSLException e) {
            throw new Exception("Bezbedna veza sa serverom nije uspela. Proverite datum i internet na telefonu.");
        } finally { if (cancelled != null) jobConnections.remove(cancelled, c); c.disconnect(); }
    }
    /**
     * The key material stays inside the Android Keystore. The returned SecretKey is only a handle,
     * which is why no key password is passed.
     */
    SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (!ks.containsAlias("WelneBexCloud")) {
            KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key is made once per alias and then reused.
            g.init(new KeyGenParameterSpec.Builder("WelneBexCloud", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey("WelneBexCloud", null);
    }
    /**
     * The cipher picks a new IV on each init, so saving the same session twice gives different
     * strings. commit() writes synchronously, so the session is on disk before this returns.
     */
    void session(String a, JSONObject s) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key());
        // Stored as Base64 IV, a colon, then Base64 ciphertext with its tag. NO_WRAP means neither
        // part holds a colon or line break.
        String v = Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(c.doFinal(s.toString().getBytes("UTF-8")), Base64.NO_WRAP);
        context.getSharedPreferences("cloud_sessions", Context.MODE_PRIVATE).edit().putString(a, v).commit();
    }
    /**
     * An empty value means no session was saved or it was removed by logout or recovery, so the
     * user must log in again. A 128-bit tag is expected. A changed value, or one made under
     * another key, makes doFinal throw.
     */
    JSONObject session(String a) throws Exception {
        String v = context.getSharedPreferences("cloud_sessions", Context.MODE_PRIVATE).getString(a, ""); if (v.isEmpty()) throw new Exception("Prijavite se ponovo da nastavite sinhronizaciju.");
        String[] p = v.split(":"); Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
        return new JSONObject(new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), "UTF-8"));
    }
    /**
     * Refreshes when expires_at is missing (0) or falls within 120 s. With now = 1000 and
     * expires_at = 1100, 1100 < 1120, so it refreshes. The new expiry is now plus expires_in, or
     * 3600 if absent. The refreshed session replaces the stored one, so the next refresh uses the
     * newly returned refresh token.
     */
    String token(String a) throws Exception { JSONObject s = session(a); long exp = s.optLong("expires_at"); if (exp == 0 || exp < System.currentTimeMillis() / 1000 + 120) { s = (JSONObject) http("/auth/v1/token?grant_type=refresh_token", "POST", new JSONObject().put("refresh_token", s.getString("refresh_token")), null); s.put("expires_at", System.currentTimeMillis() / 1000 + s.optLong("expires_in", 3600)); session(a, s); } return s.getString("access_token"); }
    /**
     * A veterinarian signs up with email, password and invite code, and the code travels in the
     * user metadata. A farmer must fill nine fields. Both paths require a password of at least 8
     * characters that matches its confirmation and lowercase the email. If the signup reply holds
     * an access token, the user is logged in at once through accept(). Otherwise the caller is
     * told that email confirmation is needed.
     */
    JSONObject register(JSONObject form) throws Exception {
        if ("veterinarian".equals(form.optString("accountType"))) {
            String email=form.optString("email").trim().toLowerCase(java.util.Locale.ROOT), password=form.optString("password");
            if(!email.contains("@")||password.length()<8||!password.equals(form.optString("passwordConfirm"))||form.optString("inviteCode").trim().isEmpty()) throw new Exception("Proverite mejl, pozivni kod i ponovljenu šifru.");
            JSONObject r=(JSONObject)http("/auth/v1/signup","POST",new JSONObject().put("email",email).put("password",password).put("data",new JSONObject().put("gazdaRole","veterinarian").put("vetCode",form.getString("inviteCode").trim()).put("gazdaClient","android")),null);
            if(r.has("access_token")) return accept(r,password); return new JSONObject().put("emailConfirmationRequired",true).put("email",email);
        }
        String[] req = {"firstName", "lastName", "street", "houseNumber", "town", "farmId", "phone", "email", "password"};
        for (String k : req) if (form.optString(k).trim().isEmpty()) throw new Exception("Popunite sva obavezna polja.");
        if (form.getString("password").length() < 8 || !form.getString("password").equals(form.optString("passwordConfirm"))) throw new Exception("Šifre moraju biti iste i imati najmanje 8 znakova.");
        // The form is copied through its string form, so removing the passwords leaves the
        // caller's object untouched and they are not sent in the profile metadata.
        JSONObject p = new JSONObject(form.toString()); p.remove("password"); p.remove("passwordConfirm");
        p.put("phone", Store.normalizePhone(p.getString("phone"))).put("farmId", p.getString("farmId").replaceAll("\\s", ""));
        JSONObject r = (JSONObject) http("/auth/v1/signup", "POST", new JSONObject().put("email", form.getString("email").trim().toLowerCase(java.util.Locale.ROOT)).put("password", form.getString("password")).put("data", new JSONObject().put("gazdaProfile", p).put("gazdaClient", "android")), null);
        if (r.has("access_token")) return accept(r, form.getString("password"));
        return new JSONObject().put("emailConfirmationRequired", true).put("email", form.getString("email").trim().toLowerCase(java.util.Locale.ROOT));
    }
    /**
     * The form is passed to the login function unchanged. The password is kept so accept() can set
     * the local hash.
     */
    JSONObject login(JSONObject login) throws Exception { return accept((JSONObject) http("/functions/v1/gazda-login", "POST", login, null), login.getString("password")); }
    boolean recoveryLocal(PasswordRecovery.Completion completion, String password) {
        // After a password reset, stores a new local salt and hash for the row matching both id
        // and lowercase email, and removes the saved session so sync asks for a fresh login. Any
        // exception gives false.
        try { synchronized(LOCK) { byte[] salt=new byte[24]; new SecureRandom().nextBytes(salt); String encoded=Base64.encodeToString(salt, Base64.NO_WRAP); ContentValues c=new ContentValues(); c.put("salt", encoded); c.put("hash", Store.hash(password, encoded)); store.getWritableDatabase().update("users", c, "id=? AND lower(email)=?", new String[]{completion.userId, completion.email}); context.getSharedPreferences("cloud_sessions", Context.MODE_PRIVATE).edit().remove(completion.userId).commit(); return true; } } catch(Exception e) { return false; }
    }
    /**
     * The server must return exactly one profile row. Veterinarian accounts get "vet:" plus the
     * user id as both phone and farm key, so they never match a farmer's local row.
     */
    JSONObject accept(JSONObject auth, String password) throws Exception {
        String id = auth.getJSONObject("user").getString("id"), token = auth.getString("access_token");
        JSONArray rows = (JSONArray) http("/rest/v1/gazda_profiles?select=profile", "GET", null, token);
        if (rows.length() != 1) throw new Exception("Profil gazdinstva nije pronađen.");
        JSONObject p = rows.getJSONObject(0).getJSONObject("profile");
        boolean vet = ((JSONObject) http("/rest/v1/rpc/gazda_access_status", "POST", new JSONObject(), token)).optBoolean("isVeterinarian");
        String accountPhone = vet ? "vet:" + id : p.getString("phone"), accountFarm = vet ? "vet:" + id : p.getString("farmId");
        synchronized (LOCK) {
        SQLiteDatabase db = store.getWritableDatabase(); db.beginTransaction();
        try {
            String oldId = "";
            // Looks for a local user sharing email, phone or farm. More than one match is refused,
            // because two local accounts cannot be folded into one.
            try (Cursor c = db.rawQuery("SELECT id,salt,hash,profile FROM users WHERE email=? OR phone=? OR farm=?", new String[]{p.getString("email"), accountPhone, accountFarm})) {
                if (c.getCount() > 1) throw new Exception("Podaci se poklapaju sa više lokalnih naloga. Izvezite njihove kopije pre povezivanja.");
                // A matching row with another id is taken over only if the given password fits its
                // stored hash and its farmId equals the server's. MessageDigest.isEqual compares
                // in constant time.
                if (c.moveToFirst()) { oldId=c.getString(0); if(!oldId.equals(id) && (!MessageDigest.isEqual(Store.hash(password,c.getString(1)).getBytes("UTF-8"),c.getString(2).getBytes("UTF-8")) || !new JSONObject(c.getString(3)).optString("farmId").equals(p.getString("farmId")))) throw new Exception("Postojeći lokalni nalog ima drugu šifru ili broj gazdinstva. Najpre sačuvajte rezervnu kopiju starog naloga."); }
            }
            // Taking over an old local account: its synced setting keys override the server
            // profile, its records, drafts and sent rows move to the server id, and the old row is
            // removed.
            if (!oldId.isEmpty() && !oldId.equals(id)) {
                try (Cursor c=db.rawQuery("SELECT profile FROM users WHERE id=?",new String[]{oldId})) { if(c.moveToFirst()) { JSONObject old=new JSONObject(c.getString(0)); for(String key:ProfileSettings.KEYS) if(old.has(key)) p.put(key,old.get(key)); } }
                for(String t:new String[]{"records","drafts","sent"}) db.execSQL("UPDATE "+t+" SET account=? WHERE account=?",new Object[]{id,oldId});
                db.delete("users","id=?",new String[]{oldId});
            }
            // A new salt is made on every login, and the password is hashed locally, so the same
            // password works for offline login.
            byte[] salt=new byte[24]; new SecureRandom().nextBytes(salt); String b64=Base64.encodeToString(salt,Base64.NO_WRAP);
            ContentValues c=new ContentValues(); c.put("id",id); c.put("email",p.getString("email")); c.put("phone",accountPhone); c.put("farm",accountFarm); c.put("salt",b64); c.put("hash",Store.hash(password,b64));
            // If a row for this id already exists, its local setting keys win over the server
            // profile values.
            try(Cursor current=db.rawQuery("SELECT profile FROM users WHERE id=?",new String[]{id})){if(current.moveToFirst()){JSONObject old=new JSONObject(current.getString(0));for(String key:ProfileSettings.KEYS)if(old.has(key))p.put(key,old.get(key));}}
            c.put("profile",p.toString());
            // The account is set before meta(), so the cloud_meta row is made for the new id
            // inside the same transaction.
            Store.requireInserted(db.insertWithOnConflict("users", null, c, SQLiteDatabase.CONFLICT_REPLACE)); store.setAccount(id); meta(id);
            // Only when no local account was found: the current snapshot becomes the base. The
            // first merge then sees local as unchanged and takes the server document.
            if(oldId.isEmpty()) db.execSQL("UPDATE cloud_meta SET base=? WHERE account=?",new Object[]{snapshot().toString(),id});
            session(id, auth); db.setTransactionSuccessful();
        } finally { db.endTransaction(); } }
        // Sync runs after the transaction and outside LOCK. Its failure does not fail the login
        // and is stored as the account's error.
        try { sync(); } catch (Exception e) { synchronized(LOCK) {meta(id); store.getWritableDatabase().execSQL("UPDATE cloud_meta SET error=? WHERE account=?", new Object[]{e.getMessage(), id}); } }
        return store.profile();
    }
    /**
     * The access token is read before the session is removed, because removal makes it unreadable.
     * Local logout finishes at once. The push detach and server logout run later on the worker,
     * with errors ignored, so logging out works offline.
     */
    void logout() { SyncJobs.cancel(context); PushNotifications.clear(context); String a=store.account(), t=""; try{t=session(a).optString("access_token");}catch(Exception ignored) {} context.getSharedPreferences("cloud_sessions", Context.MODE_PRIVATE).edit().remove(a).commit(); store.setAccount(""); if(!t.isEmpty()) { String accessToken=t; worker.execute(() -> { PushNotifications.detach(context,accessToken); try{http("/auth/v1/logout?scope=local","POST",new JSONObject(),accessToken);}catch(Exception ignored){} }); } }
    /**
     * Structural equality: object key order is ignored and array order matters. Other values
     * compare by toString, so the number 1 and the string "1" count as equal.
     */
    static boolean same(Object a, Object b) throws Exception {
        if (a == b) return true; if (a == null || b == null) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) { JSONObject x = (JSONObject) a, y = (JSONObject) b; if (x.length() != y.length()) return false; Iterator<String> it = x.keys(); while(it.hasNext()){ String k=it.next(); if(!y.has(k) || !same(x.get(k),y.get(k))) return false; } return true; }
        if (a instanceof JSONArray && b instanceof JSONArray) { JSONArray x = (JSONArray) a, y = (JSONArray) b; if (x.length() != y.length()) return false; for (int i=0;i<x.length();i++) if (!same(x.get(i),y.get(i))) return false; return true; }
        return a.toString().equals(b.toString());
    }
    /**
     * Turns a record array into an object keyed by id. If two records share an id, the later one
     * replaces the earlier.
     */
    static JSONObject keyed(JSONArray a) throws Exception { JSONObject r = new JSONObject(); for (int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); r.put(o.getString("id"), o);} return r; }
    /**
     * Three-way merge of one value at path. A missing value arrives as null, so a deletion on one
     * side goes through the same rules as an edit. Conflicting paths are appended to conflicts.
     */
    static Object merge(Object base, Object local, Object remote, String path, String prefer, List<String> conflicts) throws Exception {
        // Podatke koje vodi veterinar uvek preuzima serverska strana.
        if (path.startsWith("items.") && (path.endsWith(".vetAppointments") || path.endsWith(".vetManagedRepeat") || path.endsWith(".vetRepeatDate"))) return remote;
        // A value changed on only one side takes that side. With base 5, local 5 and remote 7 the
        // result is 7. With base 5, local 6 and remote 5 it is 6. When both sides are null, the
        // first test returns null.
        if (same(local, remote) || same(base, remote)) return local; if (same(base, local)) return remote;
        // Parcela obrisana na jednoj strani ostaje obrisana ako se druga strana razlikuje samo u katastarskim podacima i vremenu izmene.
        if (base instanceof JSONObject && "field".equals(((JSONObject) base).optString("kind")) && (local == null || remote == null)) {
            Object survivor = local != null ? local : remote;
            if (survivor instanceof JSONObject) {
                JSONObject oldField=new JSONObject(base.toString()), kept=new JSONObject(survivor.toString());
                for(String volatileKey:new String[]{"cadastralBoundary","parcelLookup","updatedAt"}){oldField.remove(volatileKey);kept.remove(volatileKey);}
                if(same(oldField,kept)) return null;
            }
        }
        // When both sides changed these parcel sub-keys, the server copy wins without a conflict.
        if(path.startsWith("items.") && (path.endsWith(".cadastralBoundary")||path.endsWith(".parcelLookup"))) return remote;
        // Zapisi se spajaju pojedinačno, po id-u.
        if (path.equals("records")) { JSONObject m=(JSONObject) merge(keyed(base instanceof JSONArray ? (JSONArray)base : new JSONArray()), keyed((JSONArray)local), keyed((JSONArray)remote), "items", prefer, conflicts); JSONArray out=new JSONArray(); Iterator<String> it=m.keys(); while(it.hasNext()) out.put(m.get(it.next())); return out; }
        // A missing customCrops in the base is treated as an empty object, so crops added on both
        // devices merge key by key instead of clashing as whole objects.
        if (path.equals("settings.customCrops") && base == null) base = new JSONObject();
        // Objects merge over the sorted union of their keys. updatedAt takes the larger of the two
        // sides, or 0 where missing, and never conflicts. A null result drops the key.
        if (base instanceof JSONObject && local instanceof JSONObject && remote instanceof JSONObject) {
            JSONObject bo=(JSONObject)base, lo=(JSONObject)local, ro=(JSONObject)remote, out=new JSONObject(); Set<String> keys=new TreeSet<>(); for(JSONObject o:new JSONObject[]{bo,lo,ro}){Iterator<String> i=o.keys(); while(i.hasNext()) keys.add(i.next());}
            for(String k:keys) { Object v=k.equals("updatedAt") ? Math.max(lo.optLong(k),ro.optLong(k)) : merge(bo.opt(k),lo.opt(k),ro.opt(k),path.isEmpty()?k:path+"."+k,prefer,conflicts); if(v!=null) out.put(k,v); }
            return out;
        }
        // A value changed on both sides in different ways that cannot be merged further. Any
        // prefer other than "remote", including "", keeps local.
        conflicts.add(path); return prefer.equals("remote") ? remote : local;
    }
    static JSONObject merged(JSONObject baseDoc, JSONObject localDoc, JSONObject remoteDoc, String prefer, List<String> conflicts) throws Exception {
        // A base without records, such as the '{}' a fresh cloud_meta row holds, is replaced by
        // the empty document so record merging has an array to key.
        JSONObject baseLive=baseDoc.has("records")?baseDoc:empty(),
                out=(JSONObject)merge(baseLive,localDoc,remoteDoc,"",prefer,conflicts);
        // Neispravan spojeni skup korisničkih useva se prijavljuje kao spor.
        try { JSONObject c=out.getJSONObject("settings").optJSONObject("customCrops"); if(c!=null) ProfileSettings.crops(c); }
        catch(Exception e) { conflicts.add("settings.customCrops"); if(!prefer.isEmpty()) { out=new JSONObject(out.toString()); JSONObject s=(prefer.equals("remote")?remoteDoc:localDoc).getJSONObject("settings"); out.getJSONObject("settings").put("customCrops", s.optJSONObject("customCrops")==null?new JSONObject():s.getJSONObject("customCrops")); } }
        // Copied before the records are replaced. StructuralMerge.resolve gets the merged records,
        // all three source record arrays, the preference and the conflict list.
        JSONObject fixedOut=new JSONObject(out.toString());
        fixedOut.put("records", StructuralMerge.resolve(fixedOut.getJSONArray("records"),baseLive.getJSONArray("records"),localDoc.getJSONArray("records"),remoteDoc.getJSONArray("records"),prefer,conflicts));
        return fixedOut;
    }
    /**
     * pending is true whenever the local snapshot differs from the agreed base, which means there
     * are edits not yet synced.
     */
    JSONObject status() throws Exception { store.requireAccount(); JSONObject p = store.profile(); JSONObject m = meta(store.account()); return new JSONObject().put("linked", !p.optString("cloudUserId").isEmpty()).put("lastSync", m.getLong("lastSync")).put("error", m.getString("error")).put("conflict", !m.getString("conflict").isEmpty()).put("pending", !same(snapshot(), m.getJSONObject("base"))); }
    /**
     * Keeps only the five newest stamps per account. Copies that share a millisecond stamp are
     * kept or dropped together.
     */
    void archive(JSONObject doc) throws Exception { String a=store.account(); store.getWritableDatabase().execSQL("INSERT INTO cloud_archive VALUES(?,?,?)", new Object[]{a, System.currentTimeMillis(), doc.toString()}); store.getWritableDatabase().execSQL("DELETE FROM cloud_archive WHERE account=? AND stamp NOT IN (SELECT stamp FROM cloud_archive WHERE account=? ORDER BY stamp DESC LIMIT 5)", new Object[]{a,a}); }
    /**
     * Newest first. Each document is read separately by rowid through LargeText.read.
     */
    JSONArray archives() throws Exception { JSONArray r=new JSONArray(); String a=store.requireAccount(); try (Cursor c=store.getReadableDatabase().rawQuery("SELECT rowid,stamp FROM cloud_archive WHERE account=? ORDER BY stamp DESC", new String[]{a})) { while(c.moveToNext()) r.put(new JSONObject().put("stamp", c.getLong(1)).put("document",new JSONObject(LargeText.read(store.getReadableDatabase(),"document","cloud_archive WHERE account=? AND rowid=?",new String[]{a,c.getString(0)})))); } return r; }
    /**
     * Both versions are archived before anything is overwritten. Merging with the chosen
     * preference settles every clash the same way. The base becomes the stored remote at its
     * version, and dirty() marks the result as a local change, so the next sync uploads it. apply
     * runs inside this outer transaction, so all of it commits or none of it does.
     */
    void resolve(String choice) throws Exception { if(!choice.equals("local") && !choice.equals("remote")) throw new Exception("Izaberite verziju za sporne podatke."); String a=store.requireAccount(); JSONObject m=meta(a); if(m.getString("conflict").isEmpty()) return; JSONObject c=new JSONObject(m.getString("conflict")), local=snapshot(), remote=c.getJSONObject("remote"); archive(local); archive(remote); ArrayList<String> used=new ArrayList<>(); JSONObject next=merged(c.getJSONObject("base"),local,remote,choice,used); SQLiteDatabase db=store.getWritableDatabase(); db.beginTransaction(); try { apply(next); base(a,remote,c.getLong("version")); dirty(); db.setTransactionSuccessful(); } finally{db.endTransaction();} }
    /**
     * Ignores cancellations. Errors that occur while writing the error are swallowed, so this
     * never throws.
     */
    void recordError(Exception e) { if(e instanceof InterruptedException) return; synchronized(LOCK){ try { if(!store.account().isEmpty()) { meta(store.account()); store.getWritableDatabase().execSQL("UPDATE cloud_meta SET error=? WHERE account=?", new Object[]{e.getMessage()==null?"Sinhronizacija nije uspela.":e.getMessage(), store.account()}); } } catch(Exception ignored){} } }
    /**
     * Returns without queuing, and without running after, when a sync is already pending. The job
     * opens its own Store and closes it in finally, then clears running.
     */
    static void kick(Context context, Runnable after) { synchronized(Cloud.class) { if(running) return; running=true; } worker.execute(() -> { Store db=new Store(context); Cloud cloud=new Cloud(context,db); try { cloud.sync(); if(after != null) after.run(); } catch(Exception e){ cloud.recordError(e); } finally { db.close(); synchronized(Cloud.class) { running=false; } } }); }
    /**
     * hasLocalData is true when there are raw records, non-empty custom crops or any draft. It is
     * computed under LOCK before the network call.
     */
    JSONObject refreshAccess() throws Exception { String accountId; boolean data; synchronized(LOCK){accountId=store.requireAccount(); JSONObject local=store.profile(); data=store.rawRecords().length()>0||(local.optJSONObject("customCrops")!=null&&local.getJSONObject("customCrops").length()>0); try(Cursor d=store.getReadableDatabase().rawQuery("SELECT 1 FROM drafts WHERE account=? LIMIT 1",new String[]{accountId})){data=data||d.moveToFirst();}}
    // A 401, a refresh-token error or user_not_found stores a blocked, login-required access state
    // for the account, then the same error is rethrown.
    JSONObject access; try{access=(JSONObject)http("/rest/v1/rpc/gazda_account_activity","POST",new JSONObject().put("payload",new JSONObject().put("accountId",accountId).put("platform","android").put("hasLocalData",data)),token(accountId));}catch(PasswordRecovery.ServiceError e){if(e.status==401||e.code.contains("refresh_token")||e.code.equals("user_not_found")){synchronized(LOCK){JSONObject removed=new JSONObject().put("userId",accountId).put("active",false).put("canRead",false).put("isAdmin",false).put("accessBlocked",true).put("blockedReason","login_required").put("status","login_required").put("serverNow",System.currentTimeMillis());new AccessStore(context,store).accept(accountId,removed);if(accountId.equals(store.account()))Reminders.refresh(context);}}throw e;}
    // Cancellation is checked before the server's access state is saved. When the account is
    // marked deleted, its records, drafts, sent rows, archives and meta are removed in one
    // transaction.
    synchronized(LOCK){checkCancelled(); new AccessStore(context,store).accept(accountId, access);
    if(access.optBoolean("accountDeleted")){SQLiteDatabase db=store.getWritableDatabase(); db.beginTransaction(); try{for(String table:new String[]{"records","drafts","sent","cloud_archive","cloud_meta"})db.delete(table,"account=?",new String[]{accountId}); db.setTransactionSuccessful();}finally{db.endTransaction();}}
    if(accountId.equals(store.account())) Reminders.refresh(context); return access; }}
    /**
     * The account is compared again after the call, because it can change while the request runs.
     * A reply for a previous account is then rejected.
     */
    Object payment(String type, JSONObject payload) throws Exception { String accountId=store.requireAccount(); Object result=http("/rest/v1/rpc/gazda_"+(type.equals("paymentRequest")?"payment_request":"payment_requests"),"POST",type.equals("paymentRequest")?new JSONObject().put("payload",payload):new JSONObject(),token(accountId)); if(!accountId.equals(store.account())) throw new Exception("Nalog je promenjen. Otvorite uplatnicu ponovo."); return result; }
    Object notices(JSONObject payload) throws Exception { String accountId=store.requireAccount(); Object result=http("/rest/v1/rpc/gazda_account_notices","POST",new JSONObject().put("payload",payload),token(accountId)); if(!accountId.equals(store.account())) throw new Exception("Nalog je promenjen."); return result; }
    /**
     * Admin rights are confirmed through refreshAccess() first. The new user's id comes from user
     * or from the top level and must pass PushPlan.uuid. If signup returned a session, it is
     * logged out right away, so the admin's own session stays the only one in use.
     */
    JSONObject createAccount(JSONObject form) throws Exception { String admin=store.requireAccount(); JSONObject access=refreshAccess(); if(!access.optBoolean("isAdmin")) throw new Exception("Administracija nije dostupna."); String[] fields={"firstName","lastName","street","houseNumber","town","farmId","phone","email","password"}; for(String k:fields) if(form.optString(k).trim().isEmpty()) throw new Exception("Popunite sva obavezna polja."); if(form.getString("password").length()<8||!form.getString("password").equals(form.optString("passwordConfirm"))) throw new Exception("Proverite šifru i potvrdu."); JSONObject profile=new JSONObject(); for(String k:new String[]{"firstName","lastName","street","houseNumber","town","postalCode","farmId","phone","email"}) profile.put(k,form.optString(k).trim()); profile.put("phone",Store.normalizePhone(profile.getString("phone"))).put("farmId",profile.getString("farmId").replaceAll("\\s","")); JSONObject created=(JSONObject)http("/auth/v1/signup","POST",new JSONObject().put("email",form.getString("email").trim().toLowerCase(java.util.Locale.ROOT)).put("password",form.getString("password")).put("data",new JSONObject().put("gazdaProfile",profile).put("gazdaClient","admin_android")),null); JSONObject createdUser=created.optJSONObject("user"); if(createdUser==null&&created.has("id"))createdUser=created; if(createdUser==null||!PushPlan.uuid(createdUser.optString("id"))) throw new Exception("Proverite Zahteve. Ako nalog već postoji, otvorite ga kroz pretragu."); if(created.has("access_token")) try{http("/auth/v1/logout?scope=local","POST",new JSONObject(),created.getString("access_token"));}catch(Exception ignored){} if(!admin.equals(store.account())) throw new Exception("Nalog je promenjen. Novi zahtev ostaje sačuvan."); return new JSONObject().put("userId",createdUser.getString("id")).put("emailConfirmationRequired",!created.has("access_token")); }
    /**
     * Maps each admin action to a server call. Each RPC expects its own body shape, and the
     * default is {payload}. The account is checked again after the call.
     */
    Object admin(String action, JSONObject payload) throws Exception { String accountId=store.requireAccount(); Object result;
        switch(action){case "adminUsers":result=http("/rest/v1/rpc/gazda_admin_users","POST",new JSONObject().put("search_text",payload.optString("search")).put("page_offset",payload.optInt("offset",0)),token(accountId));break;
        case "adminCreate":return createAccount(payload);
        case "adminStorage":case "adminDirectory":case "adminPayments":case "adminReview":case "adminApprove":case "adminBilling":case "adminDeactivate":case "adminSendNotice":case "adminPayment":case "adminRemovePayment":case "adminUser":
            String rpc=switch(action){case "adminStorage":yield "gazda_admin_storage";case "adminDirectory":yield "gazda_admin_directory";case "adminPayments":yield "gazda_admin_payments";case "adminReview":yield "gazda_admin_review";case "adminApprove":yield "gazda_admin_approve";case "adminBilling":yield "gazda_admin_billing";case "adminDeactivate":yield "gazda_admin_deactivate";case "adminSendNotice":yield "gazda_admin_send_notice";case "adminUser":yield "gazda_admin_user";case "adminPayment":yield "gazda_admin_payment";case "adminRemovePayment":yield "gazda_admin_remove_payment";default:throw new Exception("Nepoznata administratorska radnja.");};
            JSONObject body=action.equals("adminReview")||action.equals("adminUser")?new JSONObject().put("target_user",payload.getString("userId")):action.equals("adminSendNotice")?new JSONObject().put("target_user",payload.getString("targetUser")).put("client_id",payload.getString("clientId")).put("notice_title",payload.getString("title")).put("notice_body",payload.getString("body")):action.equals("adminPayments")?new JSONObject().put("month_key",payload.getString("month")).put("page_offset",payload.optInt("offset",0)):new JSONObject().put("payload",payload);result=http("/rest/v1/rpc/"+rpc,"POST",body,token(accountId));break;
        // The payload's own action value is moved to operation, and action is set to
        // adminDeleteAccount for the function.
        case "adminDelete":result=http("/functions/v1/gazda-ads","POST",new JSONObject(payload.toString()).put("operation",payload.optString("action")).put("action","adminDeleteAccount"),token(accountId)); if(!accountId.equals(store.account())) throw new Exception("Nalog je promenjen."); return result;
        default:throw new Exception("Nepoznata administratorska radnja.");}
        if(!accountId.equals(store.account())) throw new Exception("Nalog je promenjen. Ponovo otvorite Administraciju."); return result; }
    /**
     * While a conflict is pending, the base saved with it is used, because the base column was not
     * advanced when the conflict was stored.
     */
    static JSONObject syncBase(JSONObject m) throws Exception { String c = m.optString("conflict"); return c.isEmpty() ? m.getJSONObject("base") : new JSONObject(c).getJSONObject("base"); }
    void sync() throws Exception {
        // Nothing is synced for an unlinked account, without read access, or for admin and
        // veterinarian accounts. canRead falls back to active when absent.
        checkCancelled(); synchronized(LOCK){if(store.account().isEmpty()||store.profile().optString("cloudUserId").isEmpty()) return;} JSONObject access=refreshAccess(); if(!access.optBoolean("canRead", access.optBoolean("active"))||access.optBoolean("isAdmin")||access.optBoolean("isVeterinarian")) return;
        // At most three attempts. continue is used when local edits or another device's upload
        // made the current result stale.
        for(int attempt=0; attempt<3; attempt++){
            // Account, generation and snapshot are read together under LOCK, so they describe one
            // consistent moment.
            checkCancelled(); if(editing) return; String account; JSONObject m, base, currentLocal; long generation, version; synchronized(LOCK){account=store.account(); if(account.isEmpty()||store.profile().optString("cloudUserId").isEmpty()) return; m=meta(account); generation=m.getLong("generation"); currentLocal=snapshot();}
            // Only the version is fetched first. The full document is downloaded only when it is
            // needed.
            String tokenValue=token(account); JSONArray farms=(JSONArray)http("/rest/v1/gazda_farms?select=version","GET",null,tokenValue); if(farms.length()!=1) throw new Exception("Serverska evidencija nije pronađena."); JSONObject farm=farms.getJSONObject(0); JSONObject remote;
            // Ako se verzija na serveru nije promenila, sačuvana osnovica je ujedno i serverski dokument.
            if(m.getString("conflict").isEmpty()&&farm.getLong("version")==m.getLong("version")&&m.getJSONObject("base").has("records")) remote=m.getJSONObject("base"); else { farm=((JSONArray)http("/rest/v1/gazda_farms?select=version,document","GET",null,tokenValue)).getJSONObject(0); remote=farm.getJSONObject("document"); }
            List<String> conflicts=new ArrayList<>(); base=syncBase(m); JSONObject merged=merged(base,currentLocal,remote,"",conflicts);
            // A conflict is stored only if no local edit happened meanwhile. Otherwise the attempt
            // is retried with the newer data. The conflict keeps base, remote and version for
            // resolve().
            if(!conflicts.isEmpty()){synchronized(LOCK){checkCancelled();if(!account.equals(store.account())||editing)return;if(meta(account).getLong("generation")!=generation)continue;store.getWritableDatabase().execSQL("UPDATE cloud_meta SET conflict=?,error=? WHERE account=?",new Object[]{new JSONObject().put("base",base).put("remote",remote).put("version",farm.getLong("version")).toString(),"Dva uređaja su izmenila iste podatke. Izaberite verziju u podešavanjima.",account});}return;}
            // With read access but no active account, changes are only pulled: the merge is
            // applied locally and nothing is uploaded.
            version=farm.getLong("version"); if(!access.optBoolean("active")){synchronized(LOCK){checkCancelled(); if(account.equals(store.account()) && !editing && meta(account).getLong("generation")==generation){ if(!same(snapshot(),merged)) apply(merged); base(account,remote,version);}} return;}
            // Uploads only when the merge differs from the server. A false applied means the
            // server version moved past expected_version, so the loop fetches and merges again.
            // request_id is new on each attempt.
            if(!same(merged,remote)) { DataBudget.check(merged); JSONObject r=(JSONObject)http("/rest/v1/rpc/gazda_sync","POST",new JSONObject().put("expected_version",version).put("new_document",merged).put("request_id",UUID.randomUUID().toString()),tokenValue); if(!r.getBoolean("applied")) continue; version=r.getLong("version"); if(r.optJSONObject("document")!=null) merged=r.getJSONObject("document"); }
            // If the user edited during the upload, the old snapshot serves as base, the fresh
            // snapshot as local and the uploaded document as remote. A clean merge is applied and
            // continue uploads it on the next attempt. A clash is stored as a conflict instead.
            // Without edits, the uploaded document becomes both the local data and the base.
            synchronized(LOCK){checkCancelled(); if(!account.equals(store.account()) || editing) return; if(meta(account).getLong("generation")!=generation){List<String> late=new ArrayList<>();JSONObject latest=merged(currentLocal,snapshot(),merged,"",late);if(late.isEmpty()){apply(latest);base(account,merged,version);continue;}else store.getWritableDatabase().execSQL("UPDATE cloud_meta SET conflict=? WHERE account=?",new Object[]{new JSONObject().put("base",currentLocal).put("remote",merged).put("version",version).toString(),account});} else { if(!same(snapshot(),merged)) apply(merged); base(account,merged,version); Reminders.refresh(context); }} return;
        }
    }
}
