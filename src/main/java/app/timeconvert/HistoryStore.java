/*
 * Keeps the time calculator's history in its own SQLite file. A private SQLiteOpenHelper opens a
 * writable database in the constructor, and every call works on that handle until close. Callers
 * take an id from nextId, wrap it in a HistoryEntry and pass it to insert. getAll returns the rows
 * newest first, and delete and deleteAll remove one row by id or all of them.
 */
package app.timeconvert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * History of the time calculator kept in SQLite, apart from the other calculators' histories.
 * insert drops the oldest row once the table holds 300.
 */
public class HistoryStore {
    private static final String TABLE = "time_historyData";
    private final SQLiteDatabase db;

    HistoryStore(Context ctx) {
        db = new HistoryDbHelper(ctx).getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    // One above the largest _id, 1 for an empty table
    long nextId() {
        // An aggregate over an empty table still yields one row holding NULL, so moveToFirst
        // succeeds and getLong reads 0 there.
        Cursor cursor = db.query(TABLE, new String[] { "MAX(_id)" }, null, null, null, null, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0) + 1;
        cursor.close();
        return id;
    }

    public void delete(long id) {
        db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteAll() {
        db.delete(TABLE, null, null);
    }

    // The entry's id becomes the row's _id.
    void insert(HistoryEntry entry) {
        // Since ids come from nextId, the smallest _id is the oldest row; removing it at 300
        // leaves 300 rows after this insert.
        if (DatabaseUtils.queryNumEntries(db, TABLE) >= 300) {
            db.delete(TABLE, "_id = (SELECT MIN(_id) FROM " + TABLE + ")", null);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", entry.getId());
        contentValues.put("expr", entry.getExpression());
        contentValues.put("result", entry.getResult());
        contentValues.put("data", entry.getDate());
        db.insert(TABLE, null, contentValues);
    }

    public ArrayList<HistoryEntry> getAll() {
        // Newest first; columns in CREATE TABLE order: _id, expr, result, data.
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "_id DESC");
        ArrayList<HistoryEntry> response = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            response.add(new HistoryEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return response;
    }

    private static class HistoryDbHelper extends SQLiteOpenHelper {
        HistoryDbHelper(Context ctx) {
            super(ctx, "time_history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // data holds the date string of the HistoryEntry, as getDate returns it.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, expr TEXT, result TEXT, data TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards all stored history.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
