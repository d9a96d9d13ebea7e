/*
 * Runs the app as one WebView page and sends every call the page makes through a JavaScript bridge
 * to the app's stores, cloud client and exporters. onCreate builds those helpers, exposes this
 * activity to the page, installs a request filter and loads the page from the asset host. call
 * wraps answer so that each reply is a JSON envelope holding ok and either result or error. Writes
 * and sign-ins pass their result through changed, which re-plans background work. Saving a file
 * takes two steps: an exporter is prepared from the page's payload and a document picker is
 * started, then onActivityResult writes or cancels that export by its request code.
 */
package rs.welnebex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Hosts the page and answers its calls through the WelneBex bridge with the app's own classes.
 */
public class MainActivity extends Activity {
    /**
     * Lives on the asset host, so Client serves it, like any path under /assets/ on that host,
     * from the app's packaged assets.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * Request codes for the document picker; onActivityResult tells the three exporters apart only
     * by these values, so they must stay distinct.
     */
    static final int SAVE_REPORT = 1, SAVE_PAYMENT = 2, SAVE_GUEST = 3;
    Store store;
    Cloud cloud;
    AccessStore access;
    PasswordRecovery recovery;
    EmailConfirmation confirmation;
    GuestExport guest;
    MonthlyPdfExport report;
    PaymentExport payment;
    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new Store(this);
        cloud = new Cloud(this, store);
        access = new AccessStore(this, store);
        recovery = new PasswordRecovery(Cloud::http, System::currentTimeMillis);
        confirmation = new EmailConfirmation(Cloud::http, System::currentTimeMillis);
        // Each exporter gets the bundle that onSaveInstanceState filled through saveState, or null
        // on a first start.
        guest = new GuestExport(this, state);
        report = new MonthlyPdfExport(this, state);
        payment = new PaymentExport(this, state);
        web = new WebView(this);
        // JavaScript must be on for the page to reach the bridge; addJavascriptInterface exposes
        // only methods marked @JavascriptInterface, which here is call alone.
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(this, "WelneBex");
        web.setWebViewClient(new Client());
        setContentView(web);
        web.loadUrl(PAGE);
        // Runs the re-planning once at start-up with signIn true, so push is also kicked on every
        // launch; the null result is discarded.
        changed(null, true);
    }

    /** Keeps the intent that reached the activity, so that the page can ask what a notification tap opened. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in the opened action would keep returning the intent that
        // first created the activity.
        setIntent(intent);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        guest.saveState(out);
        report.saveState(out);
        payment.saveState(out);
    }

    @Override protected void onDestroy() {
        store.close();
        super.onDestroy();
    }

    /** Re-plans sync jobs and reminders after a sign-in or a change of data; a sign-in also connects push. */
    <T> T changed(T result, boolean signIn) {
        SyncJobs.ensure(this, true);
        Reminders.refresh(this);
        if (signIn) PushNotifications.kick(this);
        return result;
    }

    @JavascriptInterface public String call(String action, String payload) {
        try {
            // A null, empty or blank payload becomes an empty object, so optString lookups yield
            // empty strings instead of failing; malformed text throws and becomes an error reply.
            JSONObject in = payload == null || payload.trim().isEmpty() ? new JSONObject() : new JSONObject(payload);
            Object result = answer(action, in);
            // A null result is put as JSONObject.NULL, because put with plain null would drop the
            // key; saveDraft, for example, answers {"ok":true,"result":null}.
            return new JSONObject().put("ok", true).put("result", result == null ? JSONObject.NULL : result).toString();
        } catch (Exception error) {
            // Any exception, including an unknown action or bad JSON, becomes ok false;
            // String.valueOf turns a null message into the text null and quote escapes it into a
            // JSON string.
            return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}";
        }
    }

    Object answer(String action, JSONObject in) throws Exception {
        switch (action) {
            // The four sign-in and registration actions pass their result through changed with
            // signIn true, so push is kicked only after success; a failure throws before changed
            // runs.
            case "register": return changed(store.register(in), true);
            case "login": return changed(store.login(in), true);
            case "cloudRegister": return changed(cloud.register(in), true);
            case "cloudLogin": return changed(cloud.login(in), true);
            // The confirmation and recovery steps answer null on success, so the page learns of a
            // failure only from the thrown message.
            case "confirmResend": confirmation.resend(in.optString("email")); return null;
            case "confirmVerify": confirmation.verify(in.optString("email"), in.optString("code")); return null;
            case "recoveryRequest": recovery.request(in.optString("email")); return null;
            case "recoveryVerify": recovery.verify(in.optString("email"), in.optString("code")); return null;
            case "recoveryChange":
                // recovery.change receives both passwords, and its result goes to
                // cloud.recoveryLocal together with the new password; the reply is whatever
                // recoveryLocal returns.
                return cloud.recoveryLocal(recovery.change(in.optString("password"), in.optString("passwordConfirm")), in.optString("password"));
            // Logout re-plans with signIn false, so push is not kicked after signing out.
            case "logout": cloud.logout(); return changed(null, false);
            // The status object is given its display text in place before it is returned.
            case "access": { JSONObject status = access.status(); return status.put("message", AccessPlan.message(status)); }
            case "refreshAccess": return cloud.refreshAccess();
            case "profile": return store.profile();
            case "saveProfile": return changed(store.saveProfile(in), false);
            case "records": return access.records();
            // Each write calls access.require first, so a refused account throws before the store
            // changes and changed never runs.
            case "save": access.require(); return changed(store.save(in), false);
            case "saveBatch": access.require(); return changed(store.saveBatch(in.getJSONArray("records")), false);
            case "delete": access.require(); store.delete(in.getString("id")); return changed(null, false);
            // Drafts skip the access check and do not re-plan jobs; a missing data field is stored
            // as the empty string that optString gives.
            case "draft": return store.draft(in.getString("key"));
            case "saveDraft": store.draft(in.getString("key"), in.optString("data")); return null;
            // Sets a static field on Cloud, shared by every instance rather than held by this
            // activity.
            case "editing": Cloud.editing = in.optBoolean("editing"); return null;
            case "sync": Cloud.kick(this, null); return null;
            case "cloudStatus": return cloud.status();
            case "resolve": cloud.resolve(in.getString("choice")); return changed(null, false);
            case "archives": return cloud.archives();
            case "pushStatus": return PushNotifications.status(this, store);
            // Both payment actions reach one cloud method, which gets the action name to tell them
            // apart.
            case "paymentRequest": case "paymentRequests": return cloud.payment(action, in);
            case "notices": return cloud.notices(in);
            case "parcelResult": {
                // ParcelResult.apply returns null when the lookup does not fit the stored record,
                // such as another user or a non-field record; that null becomes the error here
                // before any access check or save.
                JSONObject next = ParcelResult.apply(store.record(in.optString("id")), in, store.account(), System.currentTimeMillis());
                if (next == null) throw new Exception("Rezultat provere ne odgovara ovoj parceli.");
                access.require(); return changed(store.save(next), false);
            }
            case "saveReport":
                // prepare keeps the payload in the exporter and pick returns null at once; the
                // file is written later in onActivityResult.
                report.prepare(store.account(), in.optString("month"), in.optString("base64"));
                // The suggested name comes from the month, so 2026-12 gives
                // WelneBex-Mesecni-izvestaj-2026-12.pdf.
                return pick(SAVE_REPORT, "application/pdf", ReportPeriod.fileName(in.optString("month")));
            case "savePayment":
                payment.prepare(store.account(), in.optString("kind"), in.optString("base64"));
                // Only the kind pdf is offered as application/pdf; any other kind, including a
                // missing one, is offered as image/png.
                return pick(SAVE_PAYMENT, "pdf".equals(in.optString("kind")) ? "application/pdf" : "image/png", in.optString("fileName"));
            case "saveGuest":
                guest.prepare(in.optString("fileName"), in.optString("type"), in.optString("base64"));
                return pick(SAVE_GUEST, in.optString("type"), in.optString("fileName"));
            case "opened": {
                JSONObject extras = new JSONObject();
                // The three extras are copied from the latest intent; an absent extra is null and
                // put with null drops the key, so the page sees only extras that were set.
                for (String key : new String[]{"pushUser", "recordId", "kind"}) extras.put(key, getIntent().getStringExtra(key));
                return extras;
            }
            default:
                // An otherwise unmatched action beginning with admin is forwarded to the cloud
                // client; anything else is rejected.
                if (action.startsWith("admin")) return cloud.admin(action, in);
                throw new Exception("Nepoznata radnja.");
        }
    }

    /** Asks the user where to save a prepared file; onActivityResult hands the answer to the export. */
    Object pick(int request, String type, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type).putExtra(Intent.EXTRA_TITLE, fileName);
        // Bridge calls arrive off the UI thread, so the picker is started through runOnUiThread,
        // and pick answers null before the user chooses.
        runOnUiThread(() -> startActivityForResult(intent, request));
        return null;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or missing data gives a null uri, which cancels the pending export
        // instead of writing it.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        try {
            if (request == SAVE_REPORT) { if (uri == null) report.cancel(); else report.write(store.account(), uri); }
            else if (request == SAVE_PAYMENT) { if (uri == null) payment.cancel(); else payment.write(store.account(), uri); }
            else if (request == SAVE_GUEST) { if (uri == null) guest.cancel(); else guest.write(uri); }
            else return;
            // Reached only for the three save codes; any other request code returns before a
            // toast.
            Toast.makeText(this, uri == null ? "Čuvanje je otkazano." : "Dokument je sačuvan.", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            // A failing write is shown as a toast with its message instead of being thrown out of
            // the callback.
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Serves the page's own files and the forecast, lets the allowed map and ad requests through and refuses the rest. */
    final class Client extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString(), method = request.getMethod(), path = uri.getPath();
            // Forecast requests are checked first, so they are answered even if they would also
            // match a later rule.
            if (TownForecast.matches(uri)) return TownForecast.respond(request);
            // Only https requests to the asset host with a path under /assets/ are served from the
            // packaged assets.
            if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getAuthority()) && path != null && path.startsWith("/assets/")) {
                try {
                    // substring(8) drops the leading /assets/, so /assets/index.html opens
                    // index.html; the content type is guessed from the file name's extension.
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", getAssets().open(path.substring(8)));
                } catch (IOException missing) {
                    // A missing asset answers 404 instead of falling through to the network.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
                }
            }
            boolean frame = request.isForMainFrame();
            // Returning null lets WebView load the request itself; only map lookups, map tiles and
            // ad photos that these checks accept get through.
            if (MapAccess.lookup(url, method, frame) || MapAccess.tile(url, method, frame) || AdsAccess.photo(url, method, frame)) return null;
            // Every other request, on any host or scheme, is refused with 403.
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null, null);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Matching links open in an outside app; returning true for every URL keeps the
            // WebView on its own page.
            if (MedicineSources.allowed(url) || MapAccess.attribution(url)) startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            return true;
        }
    }
}
