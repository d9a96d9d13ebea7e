/*
 * Checks a URL against the allowed medicine document sources: PDFs under two fixed folders of one
 * host with a restricted file-name pattern, or four exact URLs. Null is rejected.
 */
package rs.welnebex.app;

public final class MedicineSources {
    private MedicineSources() { }

    public static boolean allowed(String url) {
        return url != null && (
            url.matches("https://www[.]alims[.]gov[.]rs/doc_file/lekovi_veterina/(pil|smpc)/(?:[0-9A-Za-z-]|%20)+[.]pdf") ||
            "https://www.velelek.com/elektrolit/".equals(url) ||
            "https://www.velelek.com/en/ketozin/".equals(url) ||
            "https://invetlab.com/wp-content/uploads/Uputstvo-za-primenu-HIRAVET-probiotika.pdf".equals(url) ||
            "https://ew-nutrition.com/on-farm-solutions/".equals(url)
        );
    }
}
