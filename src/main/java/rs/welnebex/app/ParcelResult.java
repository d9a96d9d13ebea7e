/*
 * Merges a cadastral parcel lookup response into a copy of a field plot and returns it. It returns
 * null when the response does not belong to that plot and user, or is malformed. The copy gains a
 * parcelLookup record stamped with the given time. Found or partial results also get a
 * cadastralBoundary holding the returned geometry, while other statuses remove any earlier
 * boundary.
 */
package rs.welnebex.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class ParcelResult {
    static JSONObject apply(JSONObject plot, JSONObject payload, String user, long now) throws Exception {
        if (plot == null || !"field".equals(plot.optString("kind"))
            || !user.equals(payload.optString("userId"))
            || !plot.optString("id").equals(payload.optString("id"))
            || !plot.optString("parcelNumber").equals(payload.optString("parcelNumber"))
            || !plot.optString("cadastralMunicipality").equals(payload.optString("cadastralMunicipality"))) return null;
        JSONObject result = payload.optJSONObject("result");
        if (result == null) return null;
        String status = result.optString("status");
        if (!Arrays.asList("found", "partial", "not_found", "ambiguous", "invalid_identity").contains(status)) {
            return null;
        }
        // Round-tripping through a string makes a deep copy of the plot, so the caller's object
        // stays unchanged.
        JSONObject next = new JSONObject(plot.toString());
        // When there is no parts array, a single part is built from the plot's parcel number and
        // the overall status.
        JSONArray parts = result.optJSONArray("parts") != null
            ? result.getJSONArray("parts")
            : new JSONArray().put(new JSONObject()
                .put("parcelNumber", plot.optString("parcelNumber")).put("status", status));
        next.put("parcelLookup", new JSONObject()
            .put("identity", payload.optString("identity"))
            .put("status", status)
            .put("checkedAt", now)
            .put("version", 3)
            .put("parts", parts));
        if ("found".equals(status) || "partial".equals(status)) {
            JSONObject geometry = result.optJSONObject("geometry");
            // A found or partial result with no usable geometry, or one over 1,000,000 characters
            // when serialized, rejects the whole update rather than storing a lookup without a
            // boundary.
            if (geometry == null
                || !Arrays.asList("Polygon", "MultiPolygon").contains(geometry.optString("type"))
                || geometry.optJSONArray("coordinates") == null
                || geometry.toString().length() > 1_000_000) return null;
            next.put("cadastralBoundary", new JSONObject()
                .put("crs", "EPSG:4326")
                .put("source", "GeoSrbija / RGZ — informativni prikaz")
                .put("sourceId", result.optString("sourceId"))
                .put("sourcePlace", result.optString("sourcePlace"))
                .put("retrievedAt", now)
                .put("cadastralMunicipality", plot.optString("cadastralMunicipality"))
                .put("parcelNumber", plot.optString("parcelNumber"))
                .put("geometry", geometry));
        } else {
            next.remove("cadastralBoundary");
        }
        return next;
    }
}
