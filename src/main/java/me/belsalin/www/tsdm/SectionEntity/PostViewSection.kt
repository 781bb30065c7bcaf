/*
 * Wraps either a header string or a PostInfoData.PostlistBean, so one sectioned post list can hold
 * both.
 */
package me.belsalin.www.tsdm.SectionEntity

import com.chad.library.adapter.base.entity.SectionEntity

import me.belsalin.www.tsdm.jsonData.PostInfoData

class PostViewSection : SectionEntity<PostInfoData.PostlistBean> {
    constructor(isHeader: Boolean, header: String) : super(isHeader, header)

    constructor(postData: PostInfoData.PostlistBean) : super(postData)
}
