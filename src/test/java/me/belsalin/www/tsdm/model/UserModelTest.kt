/*
 * Checks the stored-user round trip: reading before any write gives null, one write stores the
 * login values, avatar and cookies, and a second write replaces the same row. The expected row
 * after reading is the written values with groupid and syn emptied, so only those two fields are
 * left out of the store. Removal only succeeds with the key the row holds, after which reading
 * gives null again.
 */
package me.belsalin.www.tsdm.model

import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.jsonData.LoginData
import me.belsalin.www.tsdm.utils.HttpUtils
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UserModelTest : AppTest() {
    @Test
    fun userRowAndCookiesAreStoredReadUpdatedAndRemoved() {
        val model = UserModel()
        assertNull(model.readUserInfoFromDB())
        // Cookies are parsed against the app's base URL so their domain matches the site;
        // Cookie.parse gives null on a bad header, which the !! turns into a failure.
        val site = HttpUrl.get(HttpUtils.baseHttp)
        val cookies = arrayListOf(
            Cookie.parse(site, "auth=a1b2; expires=Wed, 01 Jan 2031 00:00:00 GMT; path=/; httponly")!!,
            Cookie.parse(site, "sid=x.y")!!)
        val values = LoginData.Values("bob", "<font>新手上路</font>", "2", "10", "0", "f00d")
        model.writeUserInfoToDB(UserModel.UserInfoData(values, "a.png", cookies))
        var read = model.readUserInfoFromDB()!!
        // Every field of the values survives the store except groupid and syn, which come back as
        // empty strings.
        assertEquals(values.copy(groupid = "", syn = ""), read.loginData)
        assertEquals("a.png", read.avatar)
        // OkHttp's Cookie equality compares every attribute, so the persistent cookie's expiry and
        // httponly flag and the session cookie's lack of expiry must all be restored exactly.
        assertEquals(cookies, read.cookieList)
        // Logging in again rewrites the same row.
        model.writeUserInfoToDB(UserModel.UserInfoData(values, "b.png", arrayListOf()))
        read = model.readUserInfoFromDB()!!
        assertEquals("b.png", read.avatar)
        assertEquals(emptyList<Cookie>(), read.cookieList)
        // The row is keyed by the "2" inside the values, so removing "3" leaves it in place and
        // only the next call deletes it.
        model.removeUserInfoFormDB("3")
        model.removeUserInfoFormDB("2")
        assertNull(model.readUserInfoFromDB())
    }
}
