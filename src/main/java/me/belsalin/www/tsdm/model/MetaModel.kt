/*
 * Loads the site metadata into the shared MetaDataConst holder from a JSON string kept in
 * preferences. It requests that JSON over HTTP only when the cached string is blank or
 * isForceRefresh is true. The fetched text is assigned back to the preference-backed property
 * before parsing, so later calls can skip the request.
 */
package me.belsalin.www.tsdm.model

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.appConst.ConfigConst
import me.belsalin.www.tsdm.appConst.MetaDataConst
import me.belsalin.www.tsdm.jsonData.MetaData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.PreferenceHelp

class MetaModel {

    fun geMetaBean(isForceRefresh: Boolean = false) {
        val applicationContext = Utils.getApp().applicationContext
        var jsonCache by PreferenceHelp(applicationContext, ConfigConst.FileName.JSON_CACHE, ConfigConst.ConfigName.META_CACHE, "")
        if (jsonCache.isBlank() || isForceRefresh) {
            val response = HttpUtils.getOfStringResponse(ApiConst.META, "GetMetaService")
            // On a failed request the function returns early, so MetaDataConst keeps whatever
            // value it held before.
            if (!response.isSuccess) {
                LogUtils.e(response.error.toString())
                return
            }
            jsonCache = response.result.toString()
        }

        val metaData: MetaData = JsonUtils.jsonToBean(jsonCache, MetaData::class.java)
        MetaDataConst.metaDataConst = metaData
    }
}
