/*
 * Groups listener interfaces that receive the results of forum requests: forum groups, forum
 * lists, thread lists, and loading, setting and deleting collections. Each one pairs a success
 * method carrying parsed data with an error method whose message may be null. Some also add a
 * separate empty case.
 */
package me.belsalin.www.tsdm.modelCallBack

import me.belsalin.www.tsdm.jsonData.ForumGroupsData
import me.belsalin.www.tsdm.jsonData.ForumListData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.jsonData.ThreadListData
import me.belsalin.www.tsdm.view.forum.MainForumFragment

interface IForumCallBack{
    //Group
    interface IForumGroupCallBack {
        /**
         * The empty case here receives a StatusData rather than a message, unlike the other empty
         * cases in this file.
         */
        fun loadForumGroupEmpty(statusData: StatusData)
        fun loadForumGroupError(error: String?)
        fun loadForumGroupSuccess(forumGroupsData: ForumGroupsData)
    }

    //List
    interface IForumListCallBack {
        fun getForumListSuccess(forumListData: ForumListData)
        fun getForumListError(error: String?)
    }

    //forum thread list
    interface IForumThreadListCallBack {
        /**
         * This empty case carries a message, while the two collection-loading callbacks below
         * signal empty with no argument.
         */
        fun getThreadListEmpty(msg: String)
        fun getThreadListSuccess(threadListData: ThreadListData)
        fun getThreadListError(error: String?)
    }

    //POST plain collection
    interface IPostsCollectionCallBack {
        /**
         * CollectionPostsData and CollectionForumData are nested in MainForumFragment, so these
         * contracts depend on that view class.
         */
        fun loadPostsCollectionSuccess(dataList: List<MainForumFragment.CollectionPostsData>)
        fun loadPostsCollectionError(error: String?)
        fun loadPostsCollectionEmpty()
    }

    //GET forum collection
    interface IGetForumCollectionCallBack {
        fun loadForumCollectionSuccess(dataList: List<MainForumFragment.CollectionForumData> )
        fun loadForumCollectionError(error: String?)
        fun loadForumCollectionEmpty()

    }

    //SET forum collection
    interface ISetForumCollectionCallBack {
        fun setForumCollectionSuccess(msg: String)
        fun setForumCollectionError(error: String?)
    }

    //delete forum collection
    interface IDeleteCollectionCallBack {
        fun onDeleteCollectionSuccess(msg: String)
        fun onDeleteCollectionError(error: String?)
    }
}
