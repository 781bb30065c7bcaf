/*
 * Checks the reply and new-thread form maps. Both must carry formhash and a clienthash derived
 * from it, and send optional fields only when they hold a value.
 */
package me.belsalin.www.tsdm.utils

import me.belsalin.www.tsdm.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.MessageDigest

class ParameterMapUtilsPostTest : AppTest() {
    /**
     * clienthash is the MD5 of "TSDM_APP_" plus the formhash, written as 32 uppercase hex digits;
     * %02X on a Byte formats negative bytes as their unsigned two-digit value.
     */
    private val hash = MessageDigest.getInstance("MD5").digest("TSDM_APP_ab12cd34".toByteArray())
            .joinToString("") { "%02X".format(it) }
    private val form = mapOf("formhash" to "ab12cd34", "clienthash" to hash)

    @Test
    fun replyMapQuotesOnlyWithAPid() {
        // With a pid, both reppid and reppost carry it, along with the three notice fields.
        assertEquals(form + mapOf("tid" to "1", "fid" to "2", "message" to "hi", "noticeauthor" to "q|2|bob",
                "noticetrimstr" to "[quote]x[/quote]", "noticeauthormsg" to "x", "reppid" to "7", "reppost" to "7"),
                ParameterMapUtils.submitReplyParameterMap("1", "2", "ab12cd34", "hi", "q|2|bob", "[quote]x[/quote]", "x", "7"))
        // Empty notice fields, a blank trim string and a null pid leave only tid, fid and message.
        assertEquals(form + mapOf("tid" to "1", "fid" to "2", "message" to "hi"),
                ParameterMapUtils.submitReplyParameterMap("1", "2", "ab12cd34", "hi", "", " ", "", null))
    }

    @Test
    fun newThreadMapSendsTheTypeOnlyWhenChosen() {
        // fid and the numeric fields are passed as Ints and sent as strings; typeid is added only
        // when non-zero, while readperm and price are sent even as "0".
        assertEquals(form + mapOf("fid" to "1", "subject" to "t", "message" to "m", "readperm" to "20", "price" to "3", "typeid" to "2"),
                ParameterMapUtils.submitNewThreadParameterMap(1, "ab12cd34", "t", "m", 2, 20, 3))
        assertEquals(form + mapOf("fid" to "1", "subject" to "t", "message" to "m", "readperm" to "0", "price" to "0"),
                ParameterMapUtils.submitNewThreadParameterMap(1, "ab12cd34", "t", "m", 0, 0, 0))
    }
}
