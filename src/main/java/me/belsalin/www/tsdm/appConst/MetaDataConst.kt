/*
 * Holds the shared MetaData for the process, null until assigned.
 */
package me.belsalin.www.tsdm.appConst

import me.belsalin.www.tsdm.jsonData.MetaData

object MetaDataConst {
    /**
     * meta数据常量
     */
    var metaDataConst: MetaData? = null
}
