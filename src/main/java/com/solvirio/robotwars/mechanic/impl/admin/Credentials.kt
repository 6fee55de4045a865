/*
 * Immutable username and password pair; equality and copying come from the data class.
 */
package com.solvirio.robotwars.mechanic.impl.admin

data class Credentials(val username: String, val password: String)
