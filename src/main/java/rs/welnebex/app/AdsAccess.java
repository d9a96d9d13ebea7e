package rs.welnebex.app;

import java.net.URI;

final class AdsAccess {
    /**
     * Accepts only a direct GET over https to the fixed storage host on the default port, with no
     * user info or fragment. The path must be the signed gazda-ads object path with two
     * 36-character lowercase-hex-or-dash segments ending in .jpg, and the query must start with
     * token=. A URL that fails to parse returns false.
     */
    static boolean photo(String url, String method, boolean proxy) {
        if (proxy || !"GET".equals(method)) return false;
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                && "ads-storage.example".equals(uri.getHost()) && uri.getPort() == -1
                && uri.getUserInfo() == null && uri.getFragment() == null
                && uri.getPath().matches("/storage/v1/object/sign/gazda-ads/"
                    + "[a-f0-9-]{36}/[a-f0-9-]{36}\\.jpg")
                && uri.getQuery() != null && uri.getQuery().startsWith("token=");
        } catch (Exception ignored) { return false; }
    }
}
