/*
 * Wraps either a header string or a ForumData.Thread, so one sectioned list can hold both.
 */
package me.belsalin.www.tsdm.SectionEntity

import com.chad.library.adapter.base.entity.SectionEntity

import me.belsalin.www.tsdm.jsonData.ForumData

class ForumSection : SectionEntity<ForumData.Thread> {

    constructor(isHeader: Boolean, header: String) : super(isHeader, header)

    constructor(threadData: ForumData.Thread) : super(threadData)

}
