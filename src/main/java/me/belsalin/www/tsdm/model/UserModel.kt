/*
 * Stores, loads and deletes the logged-in user's profile and cookies in the userInfo table, and
 * posts the sign-in form to the server. Each database method opens its own writable connection
 * through LoginUserTableDbHelper, passing the bytes of the app's first signature SHA-1, and closes
 * it before returning, so no connection is kept between calls. Cookies are saved as one string
 * joined with "..." and split back on read, then parsed against HttpUtils.baseHttp. UserInfoData
 * bundles the three parts that the read returns and the write takes.
 */
package me.belsalin.www.tsdm.model

import android.content.ContentValues

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils

import java.net.URL

import km.jieercompany.waymaintenancesystem.tools.wcdbHelp.LoginUserTableDbHelper

import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.jsonData.LoginData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.ParameterMapUtils

import okhttp3.Cookie
import okhttp3.HttpUrl

class UserModel {
    /**
     * 从数据库取出用户信息.
     */
    fun readUserInfoFromDB(): UserInfoData? {
        val loginData: LoginData.Values
        val avatarUrl: String
        val cookieList = ArrayList<Cookie>()
        val db = LoginUserTableDbHelper(
            Utils.getApp().applicationContext,
            AppUtils.getAppSignaturesSHA1()[0].toByteArray()
        ).apply { setWriteAheadLoggingEnabled(true) }.writableDatabase
        val cursor = db.rawQuery("select * from userInfo;", null)
        // Only the first row the query returns is read, so any further rows in userInfo are
        // ignored.
        if (cursor.moveToFirst()) {
            loginData = LoginData.Values(
                cursor.getString(cursor.getColumnIndex("username")),
                cursor.getString(cursor.getColumnIndex("usergroup")),
                cursor.getString(cursor.getColumnIndex("uid")),
                formhash = cursor.getString(cursor.getColumnIndex("formhash"))
            )

            avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"))

            // 各条cookie以"..."分隔存储
            val cookies = cursor.getString(cursor.getColumnIndex("cookies"))
            // For example, stored text "a=1...b=2" splits into "a=1" and "b=2", and each piece is
            // parsed as a cookie for the base URL. Pieces that Cookie.parse rejects come back as
            // null and are skipped rather than failing the read.
            cookies.split("...").forEach {
                val cookie = Cookie.parse(
                    HttpUrl.get(URL(HttpUtils.baseHttp)), it
                )
                if (cookie != null) {
                    cookieList.add(cookie)
                }
            }
        } else {
            // An empty table gives null, with the cursor and database closed before returning.
            cursor.close()
            db.close()
            return null
        }
        cursor.close()
        db.close()
        return UserInfoData(loginData, avatarUrl, cookieList)
    }

    /**
     * 将用户信息写入数据库.
     */
    fun writeUserInfoToDB(userInfoData: UserInfoData) {
        val db = LoginUserTableDbHelper(
            Utils.getApp().applicationContext,
            AppUtils.getAppSignaturesSHA1()[0].toByteArray()
        ).apply { setWriteAheadLoggingEnabled(true) }.writableDatabase
        // Two cookies A and B become "A...B", which matches the split in readUserInfoFromDB. A
        // null or empty list stores an empty string.
        var cookiesText = ""
        userInfoData.cookieList?.forEach {
            cookiesText =
                if (cookiesText.isEmpty()) it.toString() else cookiesText + "..." + it.toString()
        }

        val cValue = ContentValues()
        cValue.put("username", userInfoData.loginData.username)
        cValue.put("usergroup", userInfoData.loginData.usergroup)
        cValue.put("cookies", cookiesText)
        cValue.put("avatar", userInfoData.avatar)
        // This lookup by uid decides whether the row is updated or inserted.
        val cursor = db.rawQuery(
            "select * from userInfo where uid=?;", arrayOf(userInfoData.loginData.uid)
        )
        if (cursor.moveToFirst()) {
            // An update rewrites only username, usergroup, cookies and avatar. groupid, syn and
            // formhash keep the values from the first insert.
            db.update(
                "userInfo",
                cValue,
                "uid=?",
                arrayOf(userInfoData.loginData.uid)
            )
        } else {
            // uid, groupid, syn and formhash are written only when the row is new.
            cValue.put("uid", userInfoData.loginData.uid)
            cValue.put("groupid", userInfoData.loginData.groupid)
            cValue.put("syn", userInfoData.loginData.syn)
            cValue.put("formhash", userInfoData.loginData.formhash)
            db.insert("userInfo", null, cValue)
        }
        cursor.close()
        db.close()
    }

    /**
     * 删除数据库中记录的用户信息.
     */
    fun removeUserInfoFormDB(uid: String) {
        val db = LoginUserTableDbHelper(
            Utils.getApp().applicationContext,
            AppUtils.getAppSignaturesSHA1()[0].toByteArray()
        ).apply { setWriteAheadLoggingEnabled(true) }.writableDatabase
        // Deletion runs only when a row with this uid exists, so an unknown uid leaves the table
        // unchanged.
        val cursor = db.rawQuery("select * from userInfo where uid=?;", arrayOf(uid))
        if (cursor.moveToFirst()) {
            db.delete("userInfo", "uid=?", arrayOf(uid))
        }
        cursor.close()
        db.close()
    }

    /**
     * Builds the form from qdxq, toDaySay and formHash, posts it to ApiConst.QIAN_DAO with
     * classTag, and returns the parsed StatusData. It returns null when the request is not
     * successful.
     */
    fun httpQianDao(
        qdxq: String,
        toDaySay: String,
        formHash: String,
        classTag: String
    ): StatusData? {
        val parameterMap =
            ParameterMapUtils.qianDaoParameterMap(qdxq, toDaySay, formHash)
        val url =
            ApiConst.QIAN_DAO
        val response = HttpUtils.postOfStringResponse(url, parameterMap, classTag)
        return if (response.isSuccess) {
            LogUtils.json(response.result.toString())
            // The body is trimmed first so surrounding whitespace does not reach the JSON parser.
            JsonUtils.jsonToBean(response.result.toString().trim(), StatusData::class.java)
        } else {
            null
        }
    }

    /**
     * 把带着各种杂鱼的用户信息和登录信息包装起来.
     */
    data class UserInfoData(
        val loginData: LoginData.Values = LoginData.Values(),
        val avatar: String = "",
        val cookieList: ArrayList<Cookie>? = null
    )
}
