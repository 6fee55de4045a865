/*
 * Turns a ClientConfig into a Competitor that talks through one reused KtorCommChannel at the
 * configured url.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.tournament.CommChannel
import com.solvirio.robotwars.mechanic.tournament.Competitor
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.UUID

data class CompetitorConfig(val config: ClientConfig) {

    /**
     * Declared in the body, so equals, hashCode and copy ignore it; a copy builds its own channel.
     */
    private lateinit var commChannel: CommChannel

    fun comm(): CommChannel {
        // the channel is created lazily on first use
        if (!this::commChannel.isInitialized) {
            commChannel = KtorCommChannel(HttpClient(OkHttp), config.url)
        }
        return commChannel
    }
    fun awakenCompetitor(): Competitor {
        // Throws IllegalArgumentException if config.uuid is not a valid UUID string.
        return Competitor(UUID.fromString(config.uuid), config.name, comm())
    }
}
