/*
 * Persists named memory values in the SQLite table rpn_memoryData, created by the nested helper in
 * rpn_memory.db. add appends a row without checking the name, so the same name can be stored more
 * than once, and getAll returns rows in insertion order by _id; clear empties the table.
 */
package com.mirilor.mc.calculator.free.rpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class MemoryStore {
    private final SQLiteDatabase db;
    MemoryStore(Context ctx) {
        db = new MemoryStore.MemoryDbHelper(ctx).getWritableDatabase();
    }
    void close() {
        db.close();
    }
    void clear() {
        db.delete("rpn_memoryData", null, null);
    }
    void add(MemoryCell cell) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", cell.getName());
        contentValues.put("result", cell.getValue());
        db.insert("rpn_memoryData", null, contentValues);
    }
    ArrayList<MemoryCell> getAll() {
        Cursor cursor = db.query("rpn_memoryData", null, null, null, null, null, "_id");
        ArrayList<MemoryCell> response = new ArrayList<>();
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Positions 1 and 2 are name and result, following the column order in onCreate; _id
            // is not read.
            String name = cursor.getString(1);
            String value = cursor.getString(2);
            response.add(new MemoryCell(name, value));
        }
        cursor.close();
        return response;
    }
    private static class MemoryDbHelper extends SQLiteOpenHelper {
        MemoryDbHelper(Context ctx) {
            super(ctx, "rpn_memory.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE rpn_memoryData (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,result TEXT);");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table along with every stored value.
            db.execSQL("DROP TABLE IF EXISTS rpn_memoryData");
            onCreate(db);
        }
    }
}
