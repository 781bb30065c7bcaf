/*
 * Checks the about screen: the version text, and the author row that opens a profile. The mail row
 * sends a chooser wrapping a mail intent, or toasts when no activity can take it. A long press on
 * the mail row copies the address to the clipboard.
 */
package me.belsalin.www.tsdm.view.setting

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AboutActivityTest : AppTest() {
    @Test
    fun aboutShowsVersionProfileMailAndCopies() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.0", activity.findViewById<TextView>(R.id.version_tv)!!.text.toString())

        activity.findViewById<View>(R.id.author_linearLayout)!!.performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitUntil { texts(profile.window.decorView).contains("dev_author") }

        val email = activity.findViewById<View>(R.id.email_linearLayout)!!
        email.performClick()
        // The click starts a chooser; the mail intent itself travels as its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "message/rfc822", mail.action to mail.type)
        assertArrayEquals(arrayOf("author@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // With checkActivities(true), starting an intent that no activity resolves throws. The
        // second click therefore takes the no-mail-client path and toasts.
        shadowOf(app).checkActivities(true)
        email.performClick()
        assertEquals("没有邮件客户端", ShadowToast.getTextOfLatestToast())

        // performLongClick returns true only when a listener handled the press.
        assertTrue(email.performLongClick())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("author@mail.example", clip.getItemAt(0).text)
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast())
    }
}
