/*
 * Opens an encrypted WCDB database, loginUser.db, with the given password bytes, and on first
 * creation makes a userInfo table holding a logged-in user's profile fields and cookies.
 */
package km.jieercompany.waymaintenancesystem.tools.wcdbHelp

import android.content.Context

import com.tencent.wcdb.database.SQLiteDatabase
import com.tencent.wcdb.database.SQLiteOpenHelper

class LoginUserTableDbHelper(context: Context,password :ByteArray) : SQLiteOpenHelper(context, DATABASE_NAME, password, null, DATABASE_VERSION,null) {
    override fun onCreate(db: SQLiteDatabase?) {
        // All columns are TEXT, and uid is unique, so inserting a second row with the same uid
        // fails.
        db?.execSQL("create table if not exists " + TABLE_NAME
                + " (username TEXT,usergroup TEXT,uid TEXT unique,groupid TEXT,formhash TEXT,syn TEXT,cookies TEXT,avatar TEXT);")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * 创建数据库db名字
     */
    companion object {

        private var DATABASE_NAME = "loginUser.db"
        private var TABLE_NAME = "userInfo"
        private var DATABASE_VERSION = 1
    }
}
