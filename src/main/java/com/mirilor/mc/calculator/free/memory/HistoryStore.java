/*
 * Keeps calculator history rows in a SQLite table, opened writable once in the constructor and
 * held until close(). addEntry trims the oldest row when the table is full and then inserts;
 * loadAll reads every row newest first into HistoryEntry objects; deleteById and clearAll remove
 * rows. Row ids come from the table's AUTOINCREMENT key, not from the entry passed in.
 */
package com.mirilor.mc.calculator.free.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryStore {
    private final SQLiteDatabase db;

    HistoryStore(Context context) {
        HistoryDbHelper dbHelper = new HistoryDbHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Takes column 0, the _id, of the first row in ascending order; addEntry calls it only after
     * lastRowIndex exceeds 299, so a row exists.
     */
    private long oldestId() {
        Cursor curs = db.query("calc_historyData", null, null, null, null, null, "_id");
        curs.moveToFirst();

        long res = curs.getLong(0);
        curs.close();

        return res;
    }

    /**
     * Gets the count by moving a cursor over the whole table to its last row and returning that
     * position.
     */
    long lastRowIndex() {
        Cursor cursor = db.query("calc_historyData", null, null, null, null, null, "_id");
        cursor.moveToLast();
        cursor.close();
        return cursor.getPosition();
    }

    public void close() {
        db.close();
    }

    public void deleteById(long id) {
        db.delete("calc_historyData", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * AUTOINCREMENT ids keep rising after this, since SQLite does not reuse them once the table is
     * emptied.
     */
    public void clearAll() {
        db.delete("calc_historyData", null, null);
    }

    void addEntry(HistoryEntry entry) {
        // lastRowIndex() is one less than the row count, so the oldest row is dropped only once 301
        // rows exist, leaving at most 301 after the insert.
        if (lastRowIndex() > 299)
            deleteById(oldestId());

        // The entry's own id is not written, and the date goes into the column named "data".
        ContentValues values = new ContentValues();
        values.put("expr", entry.getExpression());
        values.put("result", entry.getResult());
        values.put("data", entry.getDate());

        db.insert("calc_historyData", null, values);
    }

    public ArrayList<HistoryEntry> loadAll() {
        // A null projection selects all four columns in table order, which is why the fields are
        // read by index 0 to 3.
        Cursor cursor = db.query("calc_historyData", null, null, null, null, null, "_id DESC");
        ArrayList<HistoryEntry> entries = new ArrayList<>();

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                long _id = cursor.getLong(0);
                String expr = cursor.getString(1);
                String result = cursor.getString(2);
                String date = cursor.getString(3);

                entries.add(new HistoryEntry(_id, expr, result, date));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return entries;
    }

    private static class HistoryDbHelper extends SQLiteOpenHelper {
        HistoryDbHelper(Context context) {
            // Raising this version makes onUpgrade drop and recreate the table, discarding all
            // history.
            super(context, "calc_history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE calc_historyData (_id INTEGER PRIMARY KEY AUTOINCREMENT, expr TEXT, result TEXT,data TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS calc_historyData");
            this.onCreate(db);
        }
    }
}
