/*
 * Receives a loaded profile, plus the empty and fail reports it inherits from IBaseCallBack.
 */
package me.belsalin.www.tsdm.modelCallBack.user

import me.belsalin.www.tsdm.jsonData.ProfileData
import me.belsalin.www.tsdm.modelCallBack.IBaseCallBack

interface IProfileCallback : IBaseCallBack {
    fun setProfileView(profileBean: ProfileData)
}
