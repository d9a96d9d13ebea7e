/*
 * Robolectric checks for the page host, run on AppTest's activity controller and helpers. Saves go
 * out through the document picker: a bridge call opens it, and pick answers it with a file or
 * null, which returns the status line. Web requests go through Launcher.intercept, and link clicks
 * through the WebViewClient. Between them they cover the forecast endpoint, the asset and tile
 * policy, and opening links outside the app.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J16 to J18: file saves through the picker, the forecast, the request policy and external links. */
public class PageJobsTest extends AppTest {
    /**
     * The activity loads PAGE with JavaScript on and uses the app theme. Firebase is set up from
     * the configured options, with messaging auto-init off.
     */
    @Test public void theStartLoadsThePageInTheAppsThemeWithFirebaseReady() throws Exception {
        MainActivity activity = controller.get();
        assertEquals(MainActivity.PAGE, shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertEquals(24, activity.getDrawable(R.drawable.ic_notify).getIntrinsicWidth());
        assertEquals("YOUR_GOOGLE_APP_ID", FirebaseApp.getInstance().getOptions().getApplicationId());
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    /** Answers the document picker the save opened, as the user would. */
    String pick(File file) {
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf((Activity) controller.get()).peekNextStartedActivityForResult().intent.getAction());
        return Launcher.pick(controller.get(), file);
    }

    /**
     * The pending report survives controller.recreate(), and its file name is built from the month
     * value. The picked file then holds exactly the decoded bytes.
     */
    @Test public void filesAreSavedWhereTheUserPicksEvenAcrossRecreation() throws Exception {
        ok("register", farmer("milan@example.com"));
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0};
        File report = File.createTempFile("report", ".pdf"), payment = File.createTempFile("payment", ".png");
        ok("saveReport", new JSONObject().put("month", "2026-01-01_do_2026-06-30").put("base64", Base64.encodeToString(pdf, Base64.NO_WRAP)));
        controller.recreate();
        assertEquals("picker (WelneBex-Godisnji-izvestaj-2026-01-01_do_2026-06-30.pdf): Dokument je sačuvan.", pick(report));
        assertArrayEquals(pdf, Files.readAllBytes(report.toPath()));
        // savePayment refuses bytes that do not match the stated kind.
        assertEquals("Dokument nije ispravan.", error("savePayment", new JSONObject().put("kind", "png").put("base64", Base64.encodeToString(pdf, Base64.NO_WRAP))));
        ok("savePayment", new JSONObject().put("kind", "png").put("fileName", "uplatnica.png").put("base64", Base64.encodeToString(png, Base64.NO_WRAP)));
        assertEquals("picker (uplatnica.png): Dokument je sačuvan.", pick(payment));
        assertArrayEquals(png, Files.readAllBytes(payment.toPath()));
        // While one save waits for the picker, a second is refused. Cancelling the first with null
        // lets the next save start.
        ok("saveGuest", "{'fileName':'WelneBex-demo-1.json','type':'application/json','base64':'e30='}");
        assertEquals("Završite prethodno čuvanje.", error("saveGuest", "{'fileName':'WelneBex-demo-2.json','type':'application/json','base64':'e30='}"));
        assertEquals("picker (WelneBex-demo-1.json): Čuvanje je otkazano.", pick(null));
        ok("saveGuest", "{'fileName':'WelneBex-demo-2.json','type':'application/json','base64':'e30='}");
    }

    /**
     * A report fetched before logout is not written once the account has changed; the picker
     * answer reports the change instead.
     */
    @Test public void aReportIsNotWrittenForAnotherAccount() throws Exception {
        ok("register", farmer("milan@example.com"));
        ok("saveReport", new JSONObject().put("month", "2026-11").put("base64", Base64.encodeToString("%PDF-x\n\n".getBytes(), Base64.NO_WRAP)));
        ok("logout", "{}");
        assertTrue(pick(File.createTempFile("report", ".pdf")).endsWith(": Nalog je promenjen. Preuzmite izveštaj ponovo."));
    }

    /**
     * mainFrame tells intercept whether the request is a top-level navigation.
     */
    WebResourceResponse get(String url, boolean mainFrame) {
        return Launcher.intercept(controller.get(), url, mainFrame);
    }

    /**
     * Valid coordinates get a 200 with an Expires header. The GeoJSON body lists lon before lat.
     */
    @Test public void theForecastIsFetchedForValidCoordinatesOnly() throws Exception {
        WebResourceResponse forecast = get("https://appassets.androidplatform.net/assets/town-forecast?lat=44.7566&lon=19.6944", false);
        assertEquals(200, forecast.getStatusCode());
        assertTrue(forecast.getResponseHeaders().containsKey("Expires"));
        JSONObject body = new JSONObject(new String(forecast.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("[19.6944,44.7566]", body.getJSONObject("geometry").getJSONArray("coordinates").toString());
        // The same URL as a main-frame load, exponent notation, latitude over 90 and longitude
        // over 180 are each refused with 400.
        assertEquals(400, get("https://appassets.androidplatform.net/assets/town-forecast?lat=44.7566&lon=19.6944", true).getStatusCode());
        assertEquals(400, get("https://appassets.androidplatform.net/assets/town-forecast?lat=1e2&lon=19", false).getStatusCode());
        assertEquals(400, get("https://appassets.androidplatform.net/assets/town-forecast?lat=90.5&lon=19", false).getStatusCode());
        assertEquals(400, get("https://appassets.androidplatform.net/assets/town-forecast?lat=44&lon=180.0001", false).getStatusCode());
    }

    /**
     * The page itself is served from assets, and unknown asset paths give 404.
     */
    @Test public void onlyThePagesOwnFilesAndAllowedRequestsPass() throws Exception {
        assertTrue(new String(get(MainActivity.PAGE, true).getData().readAllBytes(), StandardCharsets.UTF_8).contains("WelneBex.call"));
        assertEquals(404, get("https://appassets.androidplatform.net/assets/none.js", false).getStatusCode());
        // Null lets the WebView load the tile itself. Column 8 lies past the zoom-3 grid, a tile
        // as a main-frame load is refused, and so is any other host.
        assertNull(get("https://tile.openstreetmap.org/3/7/7.png", false));
        assertEquals(403, get("https://tile.openstreetmap.org/3/8/7.png", false).getStatusCode());
        assertEquals(403, get("https://tile.openstreetmap.org/3/7/7.png", true).getStatusCode());
        assertEquals(403, get("https://example.com/", false).getStatusCode());
    }

    /**
     * Each of these navigations is overridden, so the page stays. Only the leaflet link starts an
     * activity, carrying the URL as its data. The final null shows that the other two started
     * nothing.
     */
    @Test public void externalLinksOpenInTheBrowserAndThePageStays() throws Exception {
        MainActivity activity = controller.get();
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        String leaflet = "https://www.alims.gov.rs/doc_file/lekovi_veterina/pil/Uputstvo%20za%20lek-1.pdf";
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Launcher.request(leaflet, "GET", true)));
        assertEquals(Uri.parse(leaflet), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Launcher.request("https://www.geonames.org", "GET", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.web, Launcher.request("https://evil.example/", "GET", true)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
