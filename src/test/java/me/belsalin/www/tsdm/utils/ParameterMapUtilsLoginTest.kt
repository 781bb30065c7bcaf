/*
 * Checks that the login form always carries the login field, name, password and verify code, and
 * adds the security question and answer only when both are given: a null question id with a blank
 * answer adds neither.
 */
package me.belsalin.www.tsdm.utils

import me.belsalin.www.tsdm.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ParameterMapUtilsLoginTest : AppTest() {
    @Test
    fun loginMapSendsQuestionAndAnswerOnlyWhenGiven() {
        val base = mapOf("fastloginfield" to "email", "username" to "bob@example.com", "password" to "p w", "tsdm_verify" to "0123")
        assertEquals(base, ParameterMapUtils.loginParameterMap("email", "bob@example.com", "p w", "0123", null, " "))
        assertEquals(base + mapOf("questionid" to "1", "answer" to "Mary"),
            ParameterMapUtils.loginParameterMap("email", "bob@example.com", "p w", "0123", "1", "Mary"))
    }
}
