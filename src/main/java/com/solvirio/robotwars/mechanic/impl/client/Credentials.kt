/*
 * Pairs a username with a password and compares them by value.
 */
package com.solvirio.robotwars.mechanic.impl.client

data class Credentials(val username: String, val password: String)
