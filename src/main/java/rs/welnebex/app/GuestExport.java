/*
 * Holds at most one export document as a randomly named file in the app cache until it is written
 * to a Uri the user picks. prepare validates and stages the file, and it fails while another file
 * is staged. write copies the file out and then discards it, and cancel discards it without
 * writing. The staged name survives in saved state under guestExport.
 */
package rs.welnebex.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

final class GuestExport {
  private final Context context;
  private String staged;

  GuestExport(Context context, Bundle state) {
    this.context = context.getApplicationContext();
    staged = state == null ? "" : state.getString("guestExport", "");
    // Only names of the form prepare creates are restored, so the file always sits directly in the
    // cache directory.
    if (!staged.matches("guest-export-[a-f0-9-]+")) staged = "";
    // Drop cached exports left over from earlier sessions.
    File[] leftovers = context.getCacheDir().listFiles((dir, name) -> name.startsWith("guest-export-") && !name.equals(staged));
    if (leftovers != null) for (File leftover : leftovers) leftover.delete();
  }

  synchronized void saveState(Bundle out) { out.putString("guestExport", staged); }

  synchronized void prepare(String fileName, String type, String base64) throws Exception {
    if (!staged.isEmpty()) throw new IOException("Završite prethodno čuvanje.");
    String extension = switch (type) {
      case "application/pdf" -> ".pdf";
      case "application/json" -> ".json";
      case "image/png" -> ".png";
      case "text/csv" -> ".csv";
      default -> throw new IOException("Nepoznat format dokumenta.");
    };
    // Names look like "WelneBex-demo-1.pdf" and must end with the type's extension. 28,000,000
    // Base64 characters decode to at most 21,000,000 bytes, which is capped again below.
    if (!fileName.matches("WelneBex-demo[A-Za-z0-9._-]{0,95}") || !fileName.endsWith(extension) || base64.length() > 28_000_000)
      throw new IOException("Proverite naziv i veličinu dokumenta.");
    // Malformed Base64 throws here, before anything is staged.
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    if (bytes.length > 20_000_000) throw new IOException("Dokument je prevelik.");
    // The name is set before writing so that cancel in the catch can delete a partly written file.
    staged = "guest-export-" + UUID.randomUUID();
    try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), staged))) { out.write(bytes); }
    catch (Exception error) { cancel(); throw error; }
  }

  synchronized void write(Uri uri) throws IOException {
    if (staged.isEmpty()) throw new IOException("Dokument nije pripremljen.");
    // The "wt" mode truncates the target. The finally block discards the staged file whether or
    // not the copy succeeds, so a retry needs a new prepare.
    try (InputStream in = new FileInputStream(new File(context.getCacheDir(), staged)); OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
      if (out == null) throw new IOException("Dokument nije dostupan.");
      byte[] buffer = new byte[16_384]; int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    } finally { cancel(); }
  }

  synchronized void cancel() {
    if (!staged.isEmpty()) new File(context.getCacheDir(), staged).delete();
    staged = "";
  }
}
