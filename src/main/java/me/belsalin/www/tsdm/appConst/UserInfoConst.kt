/*
 * Holds the current user's uid, form hash and avatar address, all empty strings at start.
 */
package me.belsalin.www.tsdm.appConst

object UserInfoConst {
    /**
     * 用户uid常量
     */
    var uid = ""
    /**
     * 用户formHash常量
     */
    var formHash = ""
    /**
     * 用户头像地址常量
     */
    var userAvatar = ""
}
