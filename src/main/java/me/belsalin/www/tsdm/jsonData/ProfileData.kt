/*
 * Holds a profile parsed from JSON by Gson, with each property bound to its JSON key through
 * SerializedName. Because every constructor parameter has a default, Kotlin also generates a
 * no-argument constructor. Gson uses that constructor, so any key missing from the JSON keeps its
 * default of 0 or an empty string.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * The status and message fields sit beside the profile fields in one flat object. extcredits1 to
 * extcredits7 are typed String, unlike the Int credits field.
 */
data class ProfileData(
    @SerializedName("status") val status: Int = 0,
    @SerializedName("message") val message: String = "",
    @SerializedName("uid") val uid: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("nickname") val nickname: String = "",
    @SerializedName("gid") val gid: Int = 0,
    @SerializedName("aid") val aid: Int = 0,
    @SerializedName("credits") val credits: Int = 0,
    @SerializedName("miku") val miku: Int = 0,
    @SerializedName("threads") val threads: Int = 0,
    @SerializedName("posts") val posts: Int = 0,
    @SerializedName("readaccess") val readaccess: Int = 0,
    @SerializedName("regdate") val regdate: String = "",
    @SerializedName("cpuid") val cpuid: Int = 0,
    @SerializedName("cpusername") val cpusername: String = "",
    @SerializedName("customstatus") val customstatus: String = "",
    @SerializedName("avatar") val avatar: String = "",
    @SerializedName("extcredits1") val extcredits1: String = "",
    @SerializedName("extcredits2") val extcredits2: String = "",
    @SerializedName("extcredits3") val extcredits3: String = "",
    @SerializedName("extcredits4") val extcredits4: String = "",
    @SerializedName("extcredits5") val extcredits5: String = "",
    @SerializedName("extcredits6") val extcredits6: String = "",
    @SerializedName("extcredits7") val extcredits7: String = ""
)
