/*
 * Shared empty and failure reports, which the login and profile callbacks extend.
 */
package me.belsalin.www.tsdm.modelCallBack

import me.belsalin.www.tsdm.jsonData.StatusData

interface IBaseCallBack {
    fun loadEmptyView(statusData: StatusData)
    fun loadFailView(error: String?)
}
