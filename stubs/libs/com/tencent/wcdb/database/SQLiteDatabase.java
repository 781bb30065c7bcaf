// Stand-in for WCDB's database (com.tencent.wcdb.database, not served here: native libraries only),
// a wrapper over android.database.sqlite.SQLiteDatabase. No encryption (see SQLiteOpenHelper).
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, Object[] bindArgs) {
        String[] args = null;
        if (bindArgs != null) {
            args = new String[bindArgs.length];
            // Every argument is bound as text through toString(), so numbers and byte arrays
            // arrive as strings. WCDB binds Object arguments according to their type.
            for (int i = 0; i < args.length; i++) args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
        }
        return db.rawQuery(sql, args);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void close() {
        db.close();
    }
}
