/*
 * Serves a local WebView route that forwards a forecast request for given coordinates to an HTTPS
 * endpoint. matches picks out the route. respond checks the request, fetches the data with a size
 * cap, and returns JSON marked no-store, passing on any upstream Expires header. Bad input gives
 * an empty 400 response, and any upstream or I/O failure gives an empty 503.
 */
package rs.welnebex.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class TownForecast {
    private static final String ROUTE = "/assets/town-forecast";
    /**
     * A system property can override the endpoint.
     */
    private static final String ENDPOINT = System.getProperty("welnebex.forecast", "https://api.met.no/weatherapi/locationforecast/2.0/compact");
    /**
     * Up to three integer digits and at most four decimals, with no exponent, plus sign or spaces:
     * "45.2671" passes, "45.26712" fails. This is what lets the values go into the query
     * unencoded.
     */
    private static final Pattern DECIMAL = Pattern.compile("-?[0-9]{1,3}(?:\\.[0-9]{1,4})?");
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    static boolean matches(Uri uri) {
        return "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getAuthority()) && ROUTE.equals(uri.getEncodedPath());
    }

    private static boolean coordinate(String value, int limit) {
        // The pattern allows "181", so the numeric bound must also hold: 90 for latitude, 180 for
        // longitude.
        return value != null && DECIMAL.matcher(value).matches() && Math.abs(Double.parseDouble(value)) <= limit;
    }

    private static WebResourceResponse response(int status, String reason, Map<String, String> headers, byte[] bytes) {
        return new WebResourceResponse("application/json", "UTF-8", status, reason, headers, new ByteArrayInputStream(bytes));
    }

    static WebResourceResponse respond(WebResourceRequest request) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        Uri uri = request.getUrl();
        String lat = uri.getQueryParameter("lat");
        String lon = uri.getQueryParameter("lon");
        // Main-frame navigations and non-GET methods are refused, so only subresource GETs reach
        // the network.
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())
                || !coordinate(lat, 90) || !coordinate(lon, 180)) {
            return response(400, "Bad Request", headers, new byte[0]);
        }
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(ENDPOINT + "?lat=" + lat + "&lon=" + lon);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx reply fails the 200 check below and gives 503.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(
                    "User-Agent",
                    "WelneBex-Android (https://weather-client.example; contact@weather-client.example)"
            );
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) return response(503, "Service Unavailable", headers, new byte[0]);
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The size is checked before writing, so the body never passes 2 MiB. The
                    // IOException thrown here is caught below and becomes a 503.
                    if (bytes.size() + read > MAX_BYTES) throw new IOException("Forecast too large");
                    bytes.write(buffer, 0, read);
                }
                String expires = connection.getHeaderField("Expires");
                if (expires != null) headers.put("Expires", expires);
                return response(200, "OK", headers, bytes.toByteArray());
            }
        } catch (IOException error) {
            return response(503, "Service Unavailable", headers, new byte[0]);
        } finally {
            // Disconnecting in finally releases the connection on success, on the error statuses
            // and on exceptions.
            if (connection != null) connection.disconnect();
        }
    }
}
