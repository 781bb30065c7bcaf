/*
 * Holds request paths relative to the forum's base address, each ending in a form ready for an id
 * or parameters to be appended. Most add mobile=yes&tsdmapp=1. Prepare paths fetch a form, and
 * submit paths post it back. PREPARE_EDIT is a function because it needs three ids at once.
 */
package me.belsalin.www.tsdm.appConst

/**
 * api地址常量
 */

object ApiConst {
    const val FORUM_GROUP = "forum.php?mobile=yes&tsdmapp=1"
    /**
     * A group id is appended to the trailing gid=.
     */
    const val FORUM_LIST = "forum.php?mobile=yes&tsdmapp=1&gid="
    /**
     * Ends with "&" so that more query parameters can be appended directly.
     */
    const val FORUM = "forum.php?mobile=yes&tsdmapp=1&mod=forumdisplay&"
    /**
     * 发帖
     */
    const val PREPARE_NEW_THREAD = "forum.php?mobile=yes&tsdmapp=1&mod=post&action=newthread&fid="
    const val SUBMIT_NEW_THREAD = "forum.php?mobile=yes&tsdmapp=1&mod=post&action=newthread&topicsubmit=yes"
    /**
     * 回帖
     */
    const val PREPARE_NEW_POST = "forum.php?mobile=yes&tsdmapp=1&mod=post&action=reply&tid="
    /**
     * 提交回帖表单
     */
    const val SUBMIT_REPLY_POST = "forum.php?mobile=yes&tsdmapp=1&mod=post&action=reply&replysubmit=yes"
    /**
     * 登录
     */
    const val LOGIN = "member.php?mobile=yes&tsdmapp=1&mod=logging&action=login&loginsubmit=yes"
    /**
     * meta
     */
    const val META = "plugin.php?id=minerva:meta"
    /**
     * 验证码
     */
    const val Verification_Code = "plugin.php?id=oracle:verify"
    /**
     * 签到
     */
    const val QIAN_DAO = "plugin.php?mobile=yes&tsdmapp=1&id=dsu_paulsign:sign&operation=qiandao&infloat=1&inajax=1"

    //个人信息,null为自己，其它为别人
    const val PROFILE_OF_UID = "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile&uid="
    const val PROFILE_OF_USERNAME = "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile&username="
    /**
     * With no uid or username, the path asks for the caller's own profile.
     */
    const val PROFILE_OF_NULL = "home.php?mobile=yes&tsdmapp=1&mod=space&do=profile"

    //编辑帖子的表单
    fun PREPARE_EDIT(fid: String, tid: String, pid: String) =
            "forum.php?mobile=yes&tsdmapp=1&mod=post&action=edit&fid=$fid&tid=$tid&pid=$pid"
}
