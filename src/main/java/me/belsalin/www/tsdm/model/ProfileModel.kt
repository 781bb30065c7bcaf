/*
 * Fetches a user profile by user name, by uid, or with neither; both public methods funnel into
 * the private httpGetProfileBean. The response body is first parsed as StatusData. Only status 0
 * leads to a full ProfileData parse. Any other status yields a ProfileData holding just that
 * status and message, and a failed request returns null.
 */
package me.belsalin.www.tsdm.model

import com.blankj.utilcode.util.LogUtils
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.jsonData.ProfileData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils

class ProfileModel {
    private fun httpGetProfileBean(userName: String?, uid: String?, tag: String): ProfileData? {
        // userName wins when both are given; with both null the PROFILE_OF_NULL endpoint is
        // requested.
        val profileResponse = if (userName != null) {
            HttpUtils.getOfStringResponse(ApiConst.PROFILE_OF_USERNAME + userName, tag)
        } else if (uid != null) {
            HttpUtils.getOfStringResponse(ApiConst.PROFILE_OF_UID + uid, tag)
        } else {
            HttpUtils.getOfStringResponse(ApiConst.PROFILE_OF_NULL, tag)
        }

        return if (profileResponse.isSuccess) {
            LogUtils.json(profileResponse.result.toString())
            val profileStatusBean = JsonUtils.jsonToBean(profileResponse.result.toString(), StatusData::class.java)
            // For example, status 0 parses the full profile. A status of 1 returns ProfileData(1,
            // message) with no profile fields filled in.
            when (profileStatusBean.status) {
                0 -> JsonUtils.jsonToBean(profileResponse.result.toString(), ProfileData::class.java)
                else -> {
                    ProfileData(profileStatusBean.status, profileStatusBean.message)
                }
            }
        } else {
            LogUtils.e(profileResponse.error.toString())
            null
        }
    }

    fun getProfileOfUserName(userName: String?, tag: String = ""): ProfileData? {
        return httpGetProfileBean(userName, null, tag)
    }

    fun getProfileOfUid(uid: String?, tag: String = ""): ProfileData? {
        return httpGetProfileBean(null, uid, tag)
    }
}
