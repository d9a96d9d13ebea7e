/*
 * Returns one possibly very long text value from SQLite as a single string.
 */
package rs.welnebex.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

final class LargeText {
  // Reads the text in chunks so a single cursor row never grows too large.
  static String read(SQLiteDatabase db, String column, String table, String[] args) {
    StringBuilder value = new StringBuilder();
    for (int start = 1, step = 128 * 1024;; start += step) {
      // The first two placeholders are substr's start and length, and the caller's args fill any
      // placeholders in the table text.
      String[] request = new String[args.length + 2];
      request[0] = String.valueOf(start);
      request[1] = String.valueOf(step);
      System.arraycopy(args, 0, request, 2, args.length);
      try (Cursor cursor = db.rawQuery("SELECT substr(" + column + ",?,?) FROM " + table, request)) {
        if (!cursor.moveToFirst() || cursor.isNull(0)) return value.toString();
        String chunk = cursor.getString(0);
        value.append(chunk);
        // Because substr counts characters, the chunk is measured in code points, and a short or
        // empty chunk marks the end. For example, 300,000 characters arrive as 131,072, 131,072
        // and 37,856.
        if (chunk.codePointCount(0, chunk.length()) < step) return value.toString();
      }
    }
  }
}
