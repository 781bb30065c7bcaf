/*
 * Stateless helpers for a forum client: formatting Unix-second timestamps, keeping only the new
 * entries of a fresh page, mapping server message codes and check-in mood codes to Chinese text
 * and back, splitting "name:value" credit strings, and reading tid, uid, pid and page parameters
 * from links. No helper keeps state between calls, and the only field is a three-thread pool.
 */
package me.belsalin.www.tsdm.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Tools {

    /**
     * Created once, when the object is first used; at most three tasks run at a time, and any
     * further submissions wait in its queue.
     */
    val fixedThreadPool: ExecutorService = Executors.newFixedThreadPool(3)

    fun formatLongTime(str: String): String {
        val format = "yyyy/MM/dd HH:mm:ss"
        // The string holds seconds, so it is multiplied by 1000 to get the milliseconds that Date
        // expects. Text that is not a number throws NumberFormatException, and the result uses the
        // default time zone.
        return SimpleDateFormat(format).format(Date(str.toLong() * 1000))
    }

    /**
     * Returns the items of newList that are missing from oldList, in newList's order. Repeats
     * inside newList are also dropped, because the set grows as items are kept: old [a, b] and new
     * [b, c, c, d] give [c, d].
     */
    fun <T> getAddDataList(oldList: List<T>, newList: List<T>): List<T> {

        val noSame = ArrayList<T>()
        val hashSet = HashSet<T>()
        hashSet.addAll(oldList)
        newList.forEach {
            val isAdd = hashSet.add(it)
            if (isAdd) {
                noSame.add(it)
            }
        }
        return noSame
    }

    fun transformationCodeMsgToWords(str: String): String {
        // Any code not listed here is returned unchanged, so callers get either the translation or
        // the raw code.
        return when (str) {
            // 登录
            "login_invalid" -> "登录失败，请检查 用户名 和 密码"
            "login_strike" -> "密码输入错误次数过多，请20分钟后再试"
            "login_question_empty" -> "请选择提问并输入答案"
            "err_login_captcha_invalid" -> "验证码无效"

            // 空间
            "space_has_been_locked" -> "没有此用户数据"
            "space_does_not_exist" -> "没有此用户数据"


            // 主题
            "thread_nopermission" -> "您当前没有权限查看~"
            "thread_nonexistence" -> "主题不存在~"
            "message_ishidden_hiddenreplies" -> "这是隐藏内容"

            // 回复
            "replyperm_login_nopermission" -> "无权限回复，请先登录~"

            // 发贴
            "post_message_tooshort" -> "发送的主题内容过短，不得少于8个字符"

            "postperm_none_nopermission" -> "没有权限在该版块发帖"
            "postperm_login_nopermission_mobile" -> "暂无权限发帖，请先登录"

            "no_privilege_newbiespan" -> "您目前处于见习期间，需要等待 5 分钟后才能进行本操作"

            "post_type_isnull" -> "尚未选择主题的类别"

            "post_newthread_succeed" -> "发表新主题成功"

            // 禁言
            "group_nopermission" -> "禁止发言"


            "viewperm_upgrade_nopermission" -> "您当前所在的用户组没有权限访问"
            "viewperm_login_nopermission" -> "您当前没有权限查看~"

            else -> str
        }
    }

    fun profileExtcreditsSubString(str: String): ArrayList<String> {
        // Splits only at the first colon, so "x:12:3" gives ["x", "12:3"]. Text with no colon
        // gives two empty strings, so the list always has two entries.
        val colonIndex = str.indexOf(":")
        val strList = ArrayList<String>()
        if (colonIndex != -1) {
            strList.add(0, str.substring(0, colonIndex))
            strList.add(1, str.substring(colonIndex + 1))
        } else {
            strList.add(0, "")
            strList.add(1, "")
        }
        return strList
    }

    fun checkInMoodValueToName(str: String): String {
        return when (str) {
            "kx" -> "开心"
            "ym" -> "郁闷"
            "wl" -> "无聊"
            "nu" -> "怒"
            "ch" -> "擦汗"
            "fd" -> "奋斗"
            "yl" -> "慵懒"
            "shuai" -> "衰"
            "ng" -> "难过"
            else -> str
        }
    }

    /**
     * This is the reverse of checkInMoodValueToName, and input it does not know is also returned
     * unchanged.
     */
    fun checkInMoodNameToValue(str: String): String {
        return when (str) {
            "开心" -> "kx"
            "郁闷" -> "ym"
            "无聊" -> "wl"
            "怒" -> "nu"
            "擦汗" -> "ch"
            "奋斗" -> "fd"
            "慵懒" -> "yl"
            "衰" -> "shuai"
            "难过" -> "ng"
            else -> str
        }
    }

    fun isCheckIn(msg: String): Boolean {
        // A new check-in and one that was already done both count as checked in.
        return (msg.contains("签到成功") || msg.contains("已经签到"))
    }

    /**
     * The value of a query parameter in a forum link such as "forum.php?mod=viewthread&tid=12&page=2"
     * (also with "&amp;"), or "" when absent.
     */
    private fun hrefParam(href: String, name: String): String =
            Regex("[?&;]$name=([^&#]*)").find(href)?.groupValues?.get(1) ?: ""

    /**
     * The value comes back as text and is not checked to be numeric; "tid=" followed by "&" gives
     * "".
     */
    fun hrefToTid(href: String) = hrefParam(href, "tid")

    fun herfToUid(href: String) = hrefParam(href, "uid")

    fun herfToPid(href: String) = hrefParam(href, "pid")

    // 1 when the link has no page number
    fun herfToPage(href: String) = hrefParam(href, "page").toIntOrNull() ?: 1
}
