/*
 * Checks that check-in mood labels and values convert both ways, that the check-in form map
 * carries fixed mode fields, which server replies count as checked in, and that known message
 * codes become readable text while anything else passes through unchanged.
 */
package me.belsalin.www.tsdm.utils

import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolsMoodTest : AppTest() {
    @Test
    fun moodNamesAndValuesConvertBothWays() {
        val names = app.resources.getStringArray(R.array.check_in_mood)
        val values = app.resources.getStringArray(R.array.check_in_mood_values)
        // Both arrays must hold nine distinct entries, so every label maps to exactly one value
        // and back.
        assertEquals(9, names.toSet().size)
        assertEquals(9, values.toSet().size)
        names.forEachIndexed { i, name ->
            assertEquals(values[i], Tools.checkInMoodNameToValue(name))
            assertEquals(name, Tools.checkInMoodValueToName(values[i]))
        }
        // An unknown value comes back unchanged rather than failing.
        assertEquals("lol", Tools.checkInMoodValueToName("lol"))
    }

    @Test
    fun checkInMapAndReplies() {
        // qdmode and fastreply are always "1", whatever the mood and text.
        assertEquals(mapOf("qdxq" to "fd", "todaysay" to "来签到", "qdmode" to "1", "fastreply" to "1", "formhash" to "ab12"),
            ParameterMapUtils.qianDaoParameterMap("fd", "来签到", "ab12"))
        // Both a success reply and an already-checked-in reply count as checked in; a request to
        // choose a mood and an invalid-request reply do not.
        assertTrue(Tools.isCheckIn("恭喜你签到成功!获得随机奖励 天使币 5 ."))
        assertTrue(Tools.isCheckIn("您今日已经签到，请明天再来！"))
        assertFalse(Tools.isCheckIn("请选择签到心情"))
        assertFalse(Tools.isCheckIn("非法请求，请刷新后重试"))
    }

    @Test
    fun messageCodesBecomeWords() {
        assertEquals("登录失败，请检查 用户名 和 密码", Tools.transformationCodeMsgToWords("login_invalid"))
        assertEquals("验证码无效", Tools.transformationCodeMsgToWords("err_login_captcha_invalid"))
        // Each of these codes must be replaced by some text; the exact wording is not checked.
        listOf("login_question_empty", "thread_nonexistence", "thread_nopermission", "replyperm_login_nopermission",
            "post_message_tooshort", "post_type_isnull", "postperm_login_nopermission_mobile", "space_does_not_exist",
            "post_newthread_succeed").forEach { assertNotEquals(it, Tools.transformationCodeMsgToWords(it)) }
        // Text that is not a known code is returned unchanged.
        assertEquals("请选择签到心情", Tools.transformationCodeMsgToWords("请选择签到心情"))
    }
}
