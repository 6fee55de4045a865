/*
 * Holds one spectator's client configuration and admin flag, the uuids it follows, and a
 * communication channel that is built on first use.
 */
package com.solvirio.robotwars.mechanic.impl

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

data class SpectatorConfig(
    val config: ClientConfig,
    val isAdmin: Boolean) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    private val interest = mutableSetOf<String>()
    private lateinit var commChannel: SpectatorCommChannel

    /**
     * Replaces rather than merges, so an empty list clears all interest.
     */
    fun showInterestIn(uuids: List<String>) {
        interest.clear()
        interest.addAll(uuids)
    }

    fun isInterestedIn(uuid: String): Boolean {
        // Admins match every uuid, whatever the set holds.
        return isAdmin || interest.contains(uuid)
    }

    // Creates the channel to the spectator lazily on first use
    fun comm(): SpectatorCommChannel {
        if (!this::commChannel.isInitialized) {
            commChannel = KtorSpectatorCommChannel(HttpClient(OkHttp), config.url)
        }
        return commChannel
    }
}
