/*
 * Keeps one generated payment document, PDF or PNG, in the app cache until it is saved to a
 * location the user picks. prepare checks the requested kind, the size and the leading bytes, then
 * writes the file under a random name tied to a user. write streams the file to the destination
 * only for that user, and cancel removes it. The name and owner carry across recreation through
 * saveState and the constructor, and every method that changes state is synchronized on the
 * instance.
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

final class PaymentExport {
    private final Context context;
    private String fileName = "";
    private String owner = "";

    PaymentExport(Context context, Bundle bundle) {
        this.context = context.getApplicationContext();
        if (bundle != null) {
            fileName = bundle.getString("paymentFileFile", "");
            owner = bundle.getString("paymentFileOwner", "");
        }
        // The extension in the pattern limits restored names to the two supported kinds, and any
        // other name is discarded with its owner.
        if (!fileName.matches("payment-file-[a-f0-9-]+\\.(pdf|png)")) {
            fileName = "";
            owner = "";
        }
        // Any other payment file left in the cache from a previous run is deleted at construction.
        File[] files = this.context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches("payment-file-[a-f0-9-]+\\.(pdf|png)")
                    && !file.getName().equals(fileName)) file.delete();
            }
        }
    }

    synchronized void saveState(Bundle bundle) {
        bundle.putString("paymentFileFile", fileName);
        bundle.putString("paymentFileOwner", owner);
    }

    synchronized void prepare(String userId, String kind, String base64) throws Exception {
        if (!fileName.isEmpty()) {
            throw new Exception("Završite prethodno čuvanje dokumenta.");
        }
        if (userId.isEmpty() || !kind.matches("pdf|png")) {
            throw new Exception("Proverite nalog i format dokumenta.");
        }
        if (base64.length() > 28_000_000) {
            throw new Exception("Dokument je prevelik za čuvanje.");
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Both signatures are computed, but only the one for the requested kind decides, so
        // declaring png while sending PDF bytes fails. Each check also needs 8 to 20,000,000 bytes
        // after decoding.
        boolean pdf = bytes.length >= 8 && bytes.length <= 20_000_000
            && bytes[0] == 0x25 && bytes[1] == 0x50 && bytes[2] == 0x44
            && bytes[3] == 0x46 && bytes[4] == 0x2D;
        boolean png = bytes.length >= 8 && bytes.length <= 20_000_000
            && bytes[0] == (byte) 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E
            && bytes[3] == 0x47 && bytes[4] == 0x0D && bytes[5] == 0x0A
            && bytes[6] == 0x1A && bytes[7] == 0x0A;
        if (kind.equals("pdf") ? !pdf : !png) {
            throw new Exception("Dokument nije ispravan.");
        }
        // The kind becomes the file extension, so the name always matches the constructor's
        // restore pattern.
        fileName = "payment-file-" + UUID.randomUUID() + "." + kind;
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
                throw new Exception("Nalog je promenjen. Preuzmite dokument ponovo.");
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
            // Deleting in finally makes the document single-use, even when the copy fails partway.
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
