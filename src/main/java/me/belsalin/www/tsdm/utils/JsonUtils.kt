/*
 * Converts between JSON text and objects, using a new Gson instance on each call.
 */
package me.belsalin.www.tsdm.utils

import com.google.gson.Gson

object JsonUtils {

    fun <T> jsonToBean(json: String, clazz: Class<T>): T = Gson().fromJson(json, clazz)

    fun <T> beanToJson(bean: T): String = Gson().toJson(bean)


}
