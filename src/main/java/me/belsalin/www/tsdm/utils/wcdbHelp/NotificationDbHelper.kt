/*
 * Opens one shared notification database and keeps a separate table for each user, named from
 * TABLE_NAME plus the uid passed in. onOpen reruns the create statement, so every open adds the
 * table for the current uid if it is missing.
 */
package me.belsalin.www.tsdm.utils.wcdbHelp

import android.content.Context
import com.tencent.wcdb.database.SQLiteDatabase
import com.tencent.wcdb.database.SQLiteOpenHelper

class NotificationDbHelper(
        context: Context,
        password: ByteArray,
        val uid: String
) : SQLiteOpenHelper(context, DATABASE_NAME, password, null, DATABASE_VERSION, null) {
    override fun onCreate(db: SQLiteDatabase?) {
        // The table name is the two parts joined: for uid "123" the table is "uid123". Each row
        // holds an id, the HTML body and a timestamp.
        db?.execSQL("create table if not exists $TABLE_NAME$uid (" +
                "id INT," +
                "html LONGTEXT," +
                "timestamp BIGINT" +
                ");")
    }

    /**
     * Version 1 with no migration, so schema changes need this filled in or a new version.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    // The database is created once, so a later user's table is made when it is opened.
    override fun onOpen(db: SQLiteDatabase?) = onCreate(db)

    companion object {
        private const val DATABASE_NAME = "notification.db"
        private const val DATABASE_VERSION = 1
        const val TABLE_NAME = "uid"
    }

}
