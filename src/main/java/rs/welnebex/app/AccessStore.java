/*
 * Caches the latest server access record for each account in private preferences, together with
 * the clock readings taken when it arrived. It then derives a server time that resists device
 * clock changes. accept stores a record, and now estimates current server time from that snapshot.
 * status feeds that time to AccessPlan.evaluate, and the remaining methods build their answers
 * from status. Writes happen under Cloud.LOCK, and every key is prefixed with the account id.
 */
package rs.welnebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Instant;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccessStore {
    final Context appContext;
    final Store store;
    final SharedPreferences prefs;

    AccessStore(Context context, Store store) {
        appContext = context.getApplicationContext();
        this.store = store;
        prefs = appContext.getSharedPreferences("subscription_access_v1", Context.MODE_PRIVATE);
    }

    /**
     * Returns the device boot counter, or -1 where the setting is missing. A change in this value
     * shows that elapsedRealtime has restarted.
     */
    int boot() {
        return Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * Rejects a record for another account or one without a positive serverNow. It also runs
     * evaluate once before storing, so a record with unparsable dates throws here and replaces
     * nothing.
     */
    void accept(String account, JSONObject state) throws Exception {
        if (!account.equals(state.getString("userId"))) throw new Exception("Odgovor pripada drugom nalogu.");
        long serverNow = state.getLong("serverNow");
        if (serverNow < 1) throw new Exception("Nije moguće proveriti serversko vreme.");
        AccessPlan.evaluate(state, Instant.ofEpochMilli(serverNow).atZone(AccessPlan.ZONE).toLocalDate(), serverNow);
        synchronized (Cloud.LOCK) {
            String p = account + ":";
            // Stores a snapshot of the monotonic clock, the boot count and the wall-clock offset,
            // so now can later measure time without trusting the wall clock. Saving clears any
            // earlier verify flag.
            prefs.edit().putString(p + "data", state.toString())
                .putLong(p + "server", serverNow)
                .putLong(p + "elapsed", SystemClock.elapsedRealtime())
                .putInt(p + "boot", boot())
                .putLong(p + "offset", serverNow - System.currentTimeMillis())
                .putLong(p + "seen", serverNow)
                .putBoolean(p + "verify", false).commit();
        }
    }

    long now(String account) {
        synchronized (Cloud.LOCK) {
            String p = account + ":";
            long server = prefs.getLong(p + "server", 0);
            // No record has been stored for this account yet, so the plain device clock is the
            // only source.
            if (server == 0) return System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            long syncedElapsed = prefs.getLong(p + "elapsed", 0);
            long seen = prefs.getLong(p + "seen", server);
            long trusted;
            // On the same boot the monotonic clock is used. For example, server 1,000,000 synced
            // at elapsed 50,000 and read at elapsed 80,000 gives 1,030,000. The -2 default keeps
            // an absent boot entry from matching the -1 returned when the counter is missing.
            if (boot() == prefs.getInt(p + "boot", -2) && elapsed >= syncedElapsed) {
                trusted = server + elapsed - syncedElapsed;
            } else {
                long estimate = System.currentTimeMillis() + prefs.getLong(p + "offset", 0);
                // After a reboot the wall clock plus the stored offset is used. If that lands more
                // than two minutes before the highest time already seen, the clock went back, and
                // verify is set until the next accept.
                if (estimate + 120_000 < seen) prefs.edit().putBoolean(p + "verify", true).commit();
                trusted = estimate;
            }
            // Never returns less than the highest value seen before, so the derived time only
            // moves forward.
            long result = Math.max(trusted, seen);
            prefs.edit().putLong(p + "seen", result).apply();
            return result;
        }
    }

    JSONObject status() throws Exception {
        String account = store.account();
        String data = prefs.getString(account + ":data", "");
        // With no account or no stored record, the state is reported as unknown and inactive. It
        // carries today's date in the plan zone.
        if (account.isEmpty() || data.isEmpty()) return new JSONObject()
            .put("userId", account).put("status", "unknown").put("active", false)
            .put("isAdmin", false).put("today", LocalDate.now(AccessPlan.ZONE).toString());
        JSONObject state = new JSONObject(data);
        if (!account.equals(state.optString("userId"))) throw new Exception("Pristup nije proveren za ovaj nalog.");
        JSONObject result = AccessPlan.evaluate(
            state, Instant.ofEpochMilli(now(account)).atZone(AccessPlan.ZONE).toLocalDate(), now(account));
        // A pending clock check overrides whatever evaluate decided and removes all access until
        // the server confirms again.
        if (prefs.getBoolean(account + ":verify", false))
            result.put("status", "verify").put("active", false).put("isAdmin", false)
                .put("readOnly", false).put("canRead", false);
        return result;
    }

    boolean canRead() throws Exception {
        return status().optBoolean("canRead");
    }

    JSONArray records() throws Exception {
        JSONObject state = status();
        // Admins and accounts without read access get an empty list. Active accounts get
        // store.records(), and any other readable state gets store.rawRecords().
        if (state.optBoolean("isAdmin") || !state.optBoolean("canRead")) return new JSONArray();
        if (state.optBoolean("active")) return store.records();
        return store.rawRecords();
    }

    boolean active() throws Exception { return status().optBoolean("active"); }

    void require() throws Exception {
        JSONObject state = status();
        // The thrown message is the user text for the current status.
        if (!state.optBoolean("active")) throw new Exception(AccessPlan.message(state));
    }

}
