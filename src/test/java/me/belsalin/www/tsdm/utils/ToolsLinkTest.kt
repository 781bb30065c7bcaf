/*
 * Checks link parsing of thread, post, page and user ids, the formatting of second timestamps in
 * the default zone, and the splitting of credit strings at their first colon.
 */
package me.belsalin.www.tsdm.utils

import me.belsalin.www.tsdm.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class ToolsLinkTest : AppTest() {
    @Test
    fun forumLinksGiveTheirIdsAndPage() {
        // The &amp; separators are still parsed, giving tid 12 and page 3, while the #pid8
        // fragment does not count as a pid: only a pid= parameter does.
        val thread = "forum.php?mod=viewthread&amp;tid=12&amp;page=3#pid8"
        assertEquals("12", Tools.hrefToTid(thread))
        assertEquals(3, Tools.herfToPage(thread))
        assertEquals("", Tools.herfToPid(thread))
        // A redirect link has ptid but no tid, so tid is empty; with no page parameter the page
        // defaults to 1.
        val redirect = "forum.php?mod=redirect&goto=findpost&ptid=1&pid=8"
        assertEquals("", Tools.hrefToTid(redirect))
        assertEquals("8", Tools.herfToPid(redirect))
        assertEquals(1, Tools.herfToPage(redirect))
        assertEquals("3", Tools.herfToUid("home.php?mod=space&uid=3"))
        // touid must not be read as uid.
        assertEquals("", Tools.herfToUid("home.php?mod=space&touid=3"))
    }

    @Test
    fun timesAndCreditsConvert() {
        val zone = TimeZone.getDefault()
        // formatLongTime uses the default zone, so it is set to GMT+8 here and restored in finally
        // so later tests keep the original zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"))
            // The input is in seconds: it falls at 00:04:05 UTC, which is 08:04:05 in GMT+8.
            assertEquals("2017/01/02 08:04:05", Tools.formatLongTime("1483315445"))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals(listOf("威望", "50"), Tools.profileExtcreditsSubString("威望:50"))
        // Only the first colon splits, and text without any colon gives two empty strings.
        assertEquals(listOf("a", "b:c"), Tools.profileExtcreditsSubString("a:b:c"))
        assertEquals(listOf("", ""), Tools.profileExtcreditsSubString("50"))
    }
}
