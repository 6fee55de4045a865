/*
 * Pairs a username with a password, both held as plain strings.
 */
package com.solvirio.robotwars.mechanic.impl.api

public data class SignupApi(val username: String, val password: String)
