/*
 * Checks the static URL predicates MapAccess, AdsAccess and MedicineSources. Each takes a URL, and
 * the first two also a method and a main-frame flag, and answers whether the page may load it.
 * Every assertion varies one detail of an accepted URL and expects a refusal.
 */
package rs.welnebex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The request whitelists of the page: map lookups and tiles, ad photos, medicine sources. */
public class UrlPolicyTest {
    static final String SEARCH = "https://a3.geosrbija.rs/WebServices/search/SearchProxy.asmx/Search";
    static final String EOX = "https://tiles.maps.eox.at/wms?service=WMS&request=GetMap&layers=s2cloudless&styles=&format=image/jpeg&transparent=false"
        + "&version=1.1.1&width=256&height=256&srs=EPSG:4326&bbox=19,44,20,45";

    @Test public void mapLookupsAndTilesAreNarrow() {
        // The search endpoint passes only as an OPTIONS request outside the main frame. GET, and
        // POST from the main frame, are refused.
        assertTrue(MapAccess.lookup(SEARCH, "OPTIONS", false));
        assertFalse(MapAccess.lookup(SEARCH, "GET", false));
        assertFalse(MapAccess.lookup(SEARCH, "POST", true));
        // At zoom 19 there are 2^19 = 524288 columns, so 524287 is the last valid x. At zoom 3, x
        // 8 is one past 0..7 and is refused, and zoom 20 is refused outright.
        assertTrue(MapAccess.tile("https://tile.openstreetmap.org/19/524287/0.png", "GET", false));
        assertFalse(MapAccess.tile("https://tile.openstreetmap.org/20/0/0.png", "GET", false));
        assertFalse(MapAccess.tile("https://tile.openstreetmap.org/3/8/0.png", "GET", false));
        // An explicit port or any query string makes an otherwise valid tile refused.
        assertFalse(MapAccess.tile("https://tile.openstreetmap.org:8443/3/1/1.png", "GET", false));
        assertFalse(MapAccess.tile("https://tile.openstreetmap.org/3/1/1.png?x=1", "GET", false));
        assertTrue(MapAccess.tile(EOX, "GET", false));
        // Parameter names and values match regardless of case. A repeated srs, a NaN or
        // three-value bbox, another host or an extra parameter is refused.
        assertTrue(MapAccess.satellite(EOX.replace("service=WMS", "SERVICE=wms"), "GET", false));
        assertFalse(MapAccess.satellite(EOX + "&srs=EPSG:4326", "GET", false));
        assertFalse(MapAccess.satellite(EOX.replace("19,44,20,45", "19,44,NaN,45"), "GET", false));
        assertFalse(MapAccess.satellite(EOX.replace("19,44,20,45", "19,44,20"), "GET", false));
        assertFalse(MapAccess.satellite(EOX.replace("tiles.maps.eox.at/wms", "basemap.geosrbija.rs/basemap_cache/mapcache.ashx"), "GET", false));
        assertFalse(MapAccess.satellite(EOX + "&token=x", "GET", false));
        assertTrue(MapAccess.attribution("https://www.openstreetmap.org/copyright"));
        assertFalse(MapAccess.attribution("https://www.geonames.org"));
    }

    @Test public void adPhotosMustBeSignedDirectGets() {
        String photo = "https://ads-storage.example/storage/v1/object/sign/gazda-ads/6f1c2a9e-8d1b-4c55-9a57-0b2f3e4d5c6a/0b2f3e4d-5c6a-4c55-9a57-6f1c2a9e8d1b.jpg?token=abc";
        assertTrue(AdsAccess.photo(photo, "GET", false));
        // A signed photo passes only as a GET outside the main frame, with a token query, no
        // explicit port and no fragment.
        assertFalse(AdsAccess.photo(photo, "GET", true));
        assertFalse(AdsAccess.photo(photo.replace("?token", "?t"), "GET", false));
        assertFalse(AdsAccess.photo(photo.replace(".example/", ".example:443/"), "GET", false));
        assertFalse(AdsAccess.photo(photo + "#x", "GET", false));
    }

    @Test public void medicineSourcesAreListedOrOfficialLeaflets() {
        assertTrue(MedicineSources.allowed("https://www.alims.gov.rs/doc_file/lekovi_veterina/smpc/Lek%20A-1.pdf"));
        assertFalse(MedicineSources.allowed("https://www.alims.gov.rs/doc_file/lekovi_veterina/smpc/../x.pdf"));
        assertFalse(MedicineSources.allowed("https://www.alims.gov.rs/doc_file/lekovi_veterina/smpc/Lek%2F.pdf"));
        assertTrue(MedicineSources.allowed("https://www.velelek.com/en/ketozin/"));
        assertFalse(MedicineSources.allowed("https://www.velelek.com/en/ketozin"));
        assertFalse(MedicineSources.allowed(null));
    }
}
