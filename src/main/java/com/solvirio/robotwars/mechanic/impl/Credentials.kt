/*
 * Groups a username and role with a password wrapped in ProtectedProperty.
 */
package com.solvirio.robotwars.mechanic.impl

internal data class Credentials(
    val username: String,
    val password: ProtectedProperty<String>,
    val role: String
)
