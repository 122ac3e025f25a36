/*
 * Carries one token string as an immutable value with generated equality and copy.
 */
package org.telegram.login

data class LoginData(
    val idToken: String
)
