/*
 * Builds the form-field maps that are posted for login, the daily check-in, replies, new threads
 * and edits. Each call returns a new HashMap. Optional fields are added only when they have a
 * value. Reply and thread maps carry a clienthash that secHash derives from the form hash. The
 * edit builders start from the reply or new-thread map and then add their ids, so the shared field
 * names are defined in one place.
 */
package me.belsalin.www.tsdm.utils

import android.annotation.SuppressLint
import com.blankj.utilcode.util.EncryptUtils
import java.util.HashMap

object ParameterMapUtils {

    fun loginParameterMap(
        fastLoginField: String,
        username: String,
        password: String,
        verifyCode: String,
        questionid: String?,
        answer: String?
    ): Map<String, String> {

        val map = HashMap<String, String>()

        map["fastloginfield"] = fastLoginField
        map["username"] = username
        map["password"] = password
        map["tsdm_verify"] = verifyCode

        // A null or blank question id or answer is left out rather than sent empty; isNullOrBlank
        // being false implies non-null, so the !! cannot throw.
        if (!questionid.isNullOrBlank())
            map["questionid"] = questionid!!
        if (!answer.isNullOrBlank())
            map["answer"] = answer!!
        return map
    }

    fun qianDaoParameterMap(qdxq: String, toDaySay: String, formHash: String): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["qdxq"] = qdxq
        map["todaysay"] = toDaySay
        map["qdmode"] = "1"
        map["fastreply"] = "1"
        map["formhash"] = formHash
        return map
    }

    fun submitReplyParameterMap(
        tid: String,
        fid: String,
        formHash: String,
        message: String,
        noticeauthor: String,
        noticetrimstr: String,
        noticeauthormsg: String,
        pid: String?

    ): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["tid"] = tid
        map["fid"] = fid
        map["message"] = message
        map["formhash"] = formHash
        map["clienthash"] = secHash(formHash)
        // Blank notice fields are omitted, but pid is only checked for null, so a blank pid is
        // still sent as both reppid and reppost.
        if (!noticeauthor.isNullOrBlank())
            map["noticeauthor"] = noticeauthor
        if (!noticetrimstr.isNullOrBlank())
            map["noticetrimstr"] = noticetrimstr
        if (!noticeauthormsg.isNullOrBlank())
            map["noticeauthormsg"] = noticeauthormsg
        if (pid != null) {
            map["reppid"] = pid
            map["reppost"] = pid
        }

        return map
    }

    @SuppressLint("DefaultLocale")
    private fun secHash(formHash: String): String {
        // clienthash = md5 (TSDM_APP_ + formhash) 转大写

        val clientId = "TSDM_APP_"
        // Gives the uppercase hex MD5 of the fixed prefix plus the form hash, so the same form
        // hash always yields the same clienthash.
        return EncryptUtils.encryptMD5ToString(clientId + formHash).toUpperCase()
    }


    /*发帖*/
    fun submitNewThreadParameterMap(
        fid: Int,
        formHash: String,
        title: String,
        message: String,
        typeID: Int,
        readperm: Int,
        price: Int
    ): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["fid"] = fid.toString()
        map["formhash"] = formHash
        map["clienthash"] = secHash(formHash)
        map["subject"] = title
        map["message"] = message
        map["readperm"] = readperm.toString()
        map["price"] = price.toString()

        //type id 为 0 时不提交
        if (typeID != 0)
            map["typeid"] = typeID.toString()
        return map
    }

    /*编辑主题：发帖的字段加上 tid，pid 为 null 时不提交*/
    fun submitEditThreadParameterMap(
        fid: String,
        formHash: String,
        title: String,
        message: String,
        typeID: Int,
        readperm: Int,
        price: Int,
        tid: String,
        pid: String?
    ): MutableMap<String, String> {
        // fid.toInt() throws NumberFormatException when fid is not a plain decimal integer; typeid
        // is still dropped when it is 0.
        val map = submitNewThreadParameterMap(fid.toInt(), formHash, title, message, typeID, readperm, price)
        map["tid"] = tid
        if (pid != null)
            map["pid"] = pid
        return map
    }

    /*编辑回复：回复的字段（不引用）加上被编辑回复的 pid*/
    fun submitEditReplyParameterMap(
        tid: String,
        formHash: String,
        message: String,
        noticeauthor: String,
        noticetrimstr: String,
        noticeauthormsg: String,
        pid: String?,
        fid: String
    ): MutableMap<String, String> {
        // Passing null as pid keeps reppid and reppost out of the map; the id of the edited post
        // goes in pid instead.
        val map = submitReplyParameterMap(tid, fid, formHash, message, noticeauthor, noticetrimstr,
            noticeauthormsg, null)
        if (pid != null)
            map["pid"] = pid
        return map
    }
}
