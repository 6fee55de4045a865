package com.solvirio.robotwars.mechanic.impl

/**
 * Holds one set of credentials with its competitor and spectator configs.
 */
private data class UserStore(
    val credentials: Credentials,
    val competitors: List<CompetitorConfig>,
    val spectators: List<SpectatorConfig>)
