/*
 * Stores named memory values in their own SQLite database, opened writable in the constructor and
 * kept until close(). addEntry inserts a name and result row, loadAll returns every row as a
 * MemoryEntry ordered by _id, and clearAll empties the table.
 */
package com.mirilor.mc.calculator.free.memory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class MemoryStore {
   private final SQLiteDatabase db;

   MemoryStore(Context context) {
      MemoryDbHelper dbHelper = new MemoryDbHelper(context);
      this.db = dbHelper.getWritableDatabase();
   }

   void close() {
      this.db.close();
   }

   void clearAll() {
      this.db.delete("wop_memoryData", null, null);
   }

   /**
    * Each call adds a new row even if the name is already stored; nothing caps the row count.
    */
   void addEntry(MemoryEntry entry) {
      ContentValues values = new ContentValues();
      values.put("name", entry.getName());
      values.put("result", entry.getResult());
      this.db.insert("wop_memoryData", null, values);
   }

   ArrayList<MemoryEntry> loadAll() {
      Cursor cursor = this.db.query("wop_memoryData", null, null, null, null, null, "_id");
      ArrayList<MemoryEntry> entries = new ArrayList<>();
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
         do {
            // Column 0, the _id, is skipped; entries are rebuilt from columns 1 and 2 only.
            String name = cursor.getString(1);
            String result = cursor.getString(2);
            entries.add(new MemoryEntry(name, result));
         } while (cursor.moveToNext());
      }

      cursor.close();
      return entries;
   }

   private static class MemoryDbHelper extends SQLiteOpenHelper {
      MemoryDbHelper(Context context) {
         // Raising this version makes onUpgrade drop and recreate the table, discarding stored
         // values.
         super(context, "wop_memory.db", null, 1);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         db.execSQL("CREATE TABLE wop_memoryData (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,result TEXT);");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         db.execSQL("DROP TABLE IF EXISTS wop_memoryData");
         this.onCreate(db);
      }
   }
}
