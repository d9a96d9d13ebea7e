/*
 * Decides from a URL, an HTTP method and an online flag whether a map request may go ahead, and
 * every check returns false when online is true. lookup allows one fixed search endpoint,
 * satellite allows WMS GetMap requests to two imagery hosts, tile accepts whatever satellite
 * accepts plus z/x/y PNG tiles, and attribution matches four fixed pages. Any parse error yields
 * false.
 */
package rs.welnebex.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class MapAccess {
    static boolean lookup(String url, String method, boolean online) {
        return !online
            && ("POST".equals(method) || "OPTIONS".equals(method))
            && "https://a3.geosrbija.rs/WebServices/search/SearchProxy.asmx/Search".equals(url);
    }

    static boolean satellite(String url, String method, boolean online) {
        if (online || !"GET".equals(method)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            boolean eox =
                "tiles.maps.eox.at".equals(uri.getHost()) && "/wms".equals(uri.getPath());
            boolean geoSrbija =
                "basemap.geosrbija.rs".equals(uri.getHost())
                    && "/basemap_cache/mapcache.ashx".equals(uri.getPath());
            // The URL must also have no user info or fragment, use either the default port or 443,
            // and carry a query.
            if (!"https".equals(uri.getScheme())
                || (!eox && !geoSrbija)
                || uri.getUserInfo() != null
                || uri.getRawFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawQuery() == null) {
                return false;
            }
            Map<String, String> fields = new HashMap<>();
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length != 2) {
                    return false;
                }
                // Keys are decoded and lower-cased, must be in the fixed list and may appear only
                // once, so an unknown or repeated parameter rejects the URL. A pair without '='
                // was already rejected above, and so is an empty query, because it splits into one
                // such pair.
                String key = URLDecoder.decode(keyValue[0], "UTF-8").toLowerCase(Locale.ROOT);
                if (!Arrays.asList(
                    "service", "request", "layers", "styles", "format", "transparent", "version",
                    "width", "height", "srs", "bbox"
                ).contains(key) || fields.containsKey(key)) {
                    return false;
                }
                fields.put(key, URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            // service and request are compared case-insensitively and the other values exactly.
            // The expected layer and projection depend on which host matched, and a missing key
            // gives null, which fails.
            if (!"WMS".equalsIgnoreCase(fields.get("service"))
                || !"GetMap".equalsIgnoreCase(fields.get("request"))
                || !(eox ? "s2cloudless" : "ss30_2021_temp").equals(fields.get("layers"))
                || !(eox ? "EPSG:4326" : "EPSG:32634").equals(fields.get("srs"))
                || !"image/jpeg".equals(fields.get("format"))
                || !"256".equals(fields.get("width"))
                || !"256".equals(fields.get("height"))) {
                return false;
            }
            // A missing bbox splits into one empty element and fails the count. parseDouble
            // accepts NaN and Infinity, which is why isFinite is checked, and a malformed number
            // throws into the catch.
            String[] coordinates = fields.getOrDefault("bbox", "").split(",");
            if (coordinates.length != 4) {
                return false;
            }
            for (String coordinate : coordinates) {
                if (!Double.isFinite(Double.parseDouble(coordinate))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean tile(String url, String method, boolean online) {
        if (satellite(url, method, online)) {
            return true;
        }
        if (online || !"GET".equals(method)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme())
                || !"tile.openstreetmap.org".equals(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return false;
            }
            String path = uri.getRawPath();
            // The pattern limits how many digits each number can have, so the parses below cannot
            // overflow an int.
            if (!path.matches("/[0-9]{1,2}/[0-9]{1,6}/[0-9]{1,6}\\.png")) {
                return false;
            }
            String[] parts = path.substring(1, path.length() - 4).split("/");
            int zoom = Integer.parseInt(parts[0]);
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            // Zoom is checked first, so the shift only runs for zoom 0 to 19. At zoom 3 each axis
            // has 1 << 3 = 8 tiles, so x and y must be 0 to 7.
            return zoom <= 19 && x < (1 << zoom) && y < (1 << zoom);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean attribution(String url) {
        return "https://www.geonames.org/".equals(url)
            || "https://cloudless.eox.at/".equals(url)
            || "https://www.openstreetmap.org/copyright".equals(url)
            || "https://a3.geosrbija.rs/".equals(url);
    }
}
