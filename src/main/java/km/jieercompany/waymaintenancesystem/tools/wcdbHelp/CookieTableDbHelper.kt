/*
 * Opens an encrypted WCDB database, user.db, with the given password bytes, and on first creation
 * makes a cookie table that stores cookie text per user uid.
 */
package km.jieercompany.waymaintenancesystem.tools.wcdbHelp

import android.content.Context

import com.tencent.wcdb.database.SQLiteDatabase
import com.tencent.wcdb.database.SQLiteOpenHelper

class CookieTableDbHelper(context: Context,password :ByteArray) : SQLiteOpenHelper(context, DATABASE_NAME, password, null, DATABASE_VERSION,null) {

    override fun onCreate(db: SQLiteDatabase?) {
        // The unique constraint on uid rejects a second row for the same user, and "if not exists"
        // keeps a rerun harmless.
        db?.execSQL("create table if not exists " + TABLE_NAME + " (uid TEXT unique,cookies TEXT);")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * 创建数据库db名字
     */
    companion object {

        private var DATABASE_NAME = "user.db"
        private var TABLE_NAME = "cookie"
        private var DATABASE_VERSION = 1
    }
}
