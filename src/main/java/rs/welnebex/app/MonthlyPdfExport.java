/*
 * Holds at most one generated monthly PDF report in the app cache, from when it is received until
 * it is saved to a location the user picks. prepare validates the decoded bytes, writes them under
 * a random name and records the owning user. write copies that file to the destination for the
 * same user, and cancel deletes it. The name and owner survive recreation through saveState and
 * the constructor, and every method that changes state is synchronized.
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

final class MonthlyPdfExport {
    private final Context context;
    private String fileName = "";
    private String owner = "";

    MonthlyPdfExport(Context context, Bundle bundle) {
        this.context = context.getApplicationContext();
        if (bundle != null) {
            fileName = bundle.getString("monthlyPdfFile", "");
            owner = bundle.getString("monthlyPdfOwner", "");
        }
        // A restored name that does not match the generated pattern is dropped together with its
        // owner, so only names of the generated form are later opened or deleted.
        if (!fileName.matches("monthly-report-[a-f0-9-]+\\.pdf")) {
            fileName = "";
            owner = "";
        }
        // Removes report files left from earlier runs, keeping only the one still pending.
        File[] files = this.context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches("monthly-report-[a-f0-9-]+\\.pdf")
                    && !file.getName().equals(fileName)) file.delete();
            }
        }
    }

    synchronized void saveState(Bundle bundle) {
        bundle.putString("monthlyPdfFile", fileName);
        bundle.putString("monthlyPdfOwner", owner);
    }

    synchronized void prepare(String userId, String month, String base64) throws Exception {
        if (!fileName.isEmpty()) {
            throw new Exception("Završite prethodno čuvanje izveštaja.");
        }
        if (userId.isEmpty() || !ReportPeriod.valid(month)) {
            throw new Exception("Proverite nalog i izabrani period.");
        }
        // The encoded length is capped so an oversized string is never decoded. After decoding,
        // the size must be 8 to 20,000,000 bytes and the data must start with a fixed signature.
        if (base64.length() > 28_000_000) {
            throw new Exception("Izveštaj je prevelik za čuvanje.");
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        if (bytes.length < 8 || bytes.length > 20_000_000
            || bytes[0] != 0x25 || bytes[1] != 0x50 || bytes[2] != 0x44
            || bytes[3] != 0x46 || bytes[4] != 0x2D) {
            throw new Exception("PDF izveštaj nije ispravan.");
        }
        fileName = "monthly-report-" + UUID.randomUUID() + ".pdf";
        owner = userId;
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), fileName))) {
            out.write(bytes);
        } catch (Exception e) {
            cancel();
            throw e;
        }
    }

    synchronized void write(String userId, Uri destination) throws Exception {
        try {
            if (fileName.isEmpty() || owner.isEmpty() || !owner.equals(userId)) {
                throw new Exception("Nalog je promenjen. Preuzmite izveštaj ponovo.");
            }
            try (InputStream in = new FileInputStream(new File(context.getCacheDir(), fileName));
                 OutputStream out = context.getContentResolver().openOutputStream(destination, "wt")) {
                if (out == null) throw new IOException("Izabrano mesto nije dostupno za čuvanje.");
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                out.flush();
            }
        } finally {
            // The file is single-use: it is deleted and the state reset after success, failure or
            // an owner mismatch, so a second write needs a new prepare.
            cancel();
        }
    }

    synchronized void cancel() {
        if (!fileName.isEmpty()) {
            new File(context.getCacheDir(), fileName).delete();
        }
        fileName = "";
        owner = "";
    }
}
