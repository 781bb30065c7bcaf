/*
 * Declares callbacks for login, for fetching the check-in page as styled Spannable text, and for
 * submitting a check-in. The login callback also receives IBaseCallBack's empty and fail reports
 * by extending it.
 */
package me.belsalin.www.tsdm.modelCallBack

import android.text.Spannable
import me.belsalin.www.tsdm.jsonData.LoginData
import me.belsalin.www.tsdm.jsonData.StatusData

interface IUserModel {
    interface ILoginCallBack : IBaseCallBack {
        fun onLoginSuccess(loginData: LoginData)
    }

    interface ICheckInHtmlCallBack {
        fun getCheckInHtmlSuccess(html: Spannable)
        fun getCheckInHtmlError(error: String?)
    }

    interface ICheckInSubmitCallBack {
        fun checkInSuccess(statusData: StatusData)
        fun checkInError(error: String?)

    }
}
