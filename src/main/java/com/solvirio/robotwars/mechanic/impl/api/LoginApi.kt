/*
 * Carries a username and password as plain strings.
 */
package com.solvirio.robotwars.mechanic.impl.api

data class LoginApi(val username: String, val password: String)
