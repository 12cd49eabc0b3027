/*
 * Keeps calculation history rows (expression, result and a date string) in the SQLite table
 * rpn_historyData, which the nested helper creates in rpn_history.db. The constructor opens one
 * writable database that the other methods share until close. add trims the oldest row once the
 * table is large, then inserts, and getAll returns the rows newest first by _id.
 */
package com.mirilor.mc.calculator.free.rpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryStore {
    private final SQLiteDatabase db;
    HistoryStore(Context ctx) {
        db = new HistoryDbHelper(ctx).getWritableDatabase();
    }
    /**
     * Returns the smallest _id, read from column 0. This needs at least one row; add only calls it
     * after lastRowIndex() exceeds 299.
     */
    private long oldestId() {
        Cursor cursor = db.query("rpn_historyData", null, null, null, null, null, "_id");
        cursor.moveToFirst();
        long firstId = cursor.getLong(0);
        cursor.close();
        return firstId;
    }
    // Position of the last row, i.e. the number of rows minus one
    long lastRowIndex() {
        Cursor cursor = db.query("rpn_historyData", null, null, null, null, null, "_id");
        cursor.moveToLast();
        cursor.close();
        return cursor.getPosition();
    }
    public void close() {
        db.close();
    }
    public void deleteById(long id) {
        // The id is bound as a query parameter; an id with no row deletes nothing.
        db.delete("rpn_historyData", "_id = ?", new String[] { String.valueOf(id) });
    }
    public void deleteAll() {
        db.delete("rpn_historyData", null, null);
    }
    void add(HistoryEntry entry) {
        // lastRowIndex() is the row count minus one, so the oldest row is dropped only from 301 rows
        // onward. The table therefore settles at 301 rows.
        if(lastRowIndex() > 299) {
            deleteById(oldestId());
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("expr", entry.getExpression());
        contentValues.put("result", entry.getResult());
        contentValues.put("data", entry.getDate());
        db.insert("rpn_historyData", null, contentValues);
    }
    public ArrayList<HistoryEntry> getAll() {
        // Sorting on the autoincrement _id descending gives newest-first order; columns are read
        // by position, matching the CREATE TABLE order _id, expr, result, data.
        Cursor cursor = db.query("rpn_historyData", null, null, null, null, null, "_id DESC");
        ArrayList<HistoryEntry> response = new ArrayList<>();
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String expr = cursor.getString(1);
            String result = cursor.getString(2);
            String date = cursor.getString(3);
            response.add(new HistoryEntry(id, expr, result, date));
        }
        cursor.close();
        return response;
    }
    private static class HistoryDbHelper extends SQLiteOpenHelper {
        HistoryDbHelper(Context ctx) {
            super(ctx, "rpn_history.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE rpn_historyData (_id INTEGER PRIMARY KEY AUTOINCREMENT, expr TEXT, result TEXT,data TEXT);");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, discarding all stored history.
            db.execSQL("DROP TABLE IF EXISTS rpn_historyData");
            onCreate(db);
        }
    }
}
