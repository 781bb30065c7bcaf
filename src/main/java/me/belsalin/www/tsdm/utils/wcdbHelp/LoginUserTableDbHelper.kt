/*
 * Opens the login-user database through WCDB's SQLiteOpenHelper with the given password bytes and
 * builds the userInfo table the first time the database is created. Table name, file name and
 * version are private constants, so callers cannot change them.
 */
package me.belsalin.www.tsdm.utils.wcdbHelp

import android.content.Context
import com.tencent.wcdb.database.SQLiteDatabase
import com.tencent.wcdb.database.SQLiteOpenHelper

class LoginUserTableDbHelper(
        context: Context,
        password: ByteArray
) : SQLiteOpenHelper(context, DATABASE_NAME, password, null, DATABASE_VERSION, null) {

    override fun onCreate(db: SQLiteDatabase?) {
        // A null db skips the statement. Because uid is unique, a second row with the same uid
        // breaks the constraint, and "if not exists" leaves an existing table as it is.
        db?.execSQL("create table if not exists $TABLE_NAME (" +
                "username TEXT," +
                "usergroup TEXT," +
                "uid TEXT unique," +
                "groupid TEXT," +
                "formhash TEXT," +
                "syn TEXT," +
                "cookies TEXT," +
                "avatar TEXT" +
                ");")
    }

    /**
     * The version is 1 and nothing migrates, so raising DATABASE_VERSION alone keeps the old
     * schema.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val DATABASE_NAME = "loginUser.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "userInfo"
    }
}
