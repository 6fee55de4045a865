/*
 * Groups one set of credentials with mutable lists of competitors and spectators.
 */
package com.solvirio.robotwars.mechanic.impl

internal data class UserStore(
    val credentials: Credentials,
    val competitors: MutableList<CompetitorConfig>,
    val spectators: MutableList<SpectatorConfig>)
