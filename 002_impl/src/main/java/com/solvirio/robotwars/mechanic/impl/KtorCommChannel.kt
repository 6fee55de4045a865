package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.bout.MoveRequest
import com.solvirio.robotwars.mechanic.tournament.CommChannel
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * All endpoints hang off the base url, e.g. "base" gives "base/moveRequest".
 */
class KtorCommChannel(internal val client: HttpClient, url: String): CommChannel, SpectatorCommChannel {

    internal val logger: Logger = LoggerFactory.getLogger("KtorCompetitorCommChannel")

    internal val notifyClientUrl: String = "${url}/notifyClient"
    internal val notifyBoutUrl: String = "${url}/notifyBout"
    internal val notifyTournamentUrl: String = "${url}/notifyTournament"
    internal val moveUrl: String = "${url}/moveRequest"

    /**
     * Blocks the calling thread until the post finishes; any failure is only logged, so callers
     * never see it.
     */
    override fun notify(clientConfig: ClientConfig) = runBlocking(Dispatchers.IO) {
        logger.debug("notifying client at $notifyClientUrl")
        try {
            client.post<Unit>(notifyClientUrl) {
                body = clientConfig
                contentType(ContentType.Application.Json)
            }
        } catch (throwable: Throwable) {
            logger.error("notifyClient failed", throwable)
        }
    }

    /**
     * Observations follow the competitor order; an active competitor without an observation is
     * left out, and only its first observation is kept.
     */
    override fun notify(bout: Bout) = runBlocking(Dispatchers.IO) {
        // only observations of active competitors are sent
        val _bout = bout.copy(
            observations = bout.competitors
                    .filter { it.active }
                    .mapNotNull { c -> bout.observations.firstOrNull { it.competitorId == c.id } }
        )

        logger.debug("notifying bout at $notifyBoutUrl")
        try {
            client.post<Unit>(notifyBoutUrl) {
                body = _bout
                contentType(ContentType.Application.Json)
            }
        } catch (throwable: Throwable) {
            logger.error("notifyBout failed", throwable)
        }
    }

    override fun notify(tournament: Tournament) = runBlocking(Dispatchers.IO) {
        logger.debug("notifying tournament at $notifyTournamentUrl")
        try {
            client.post<Unit>(notifyTournamentUrl) {
                body = tournament
                contentType(ContentType.Application.Json)
            }
        } catch (throwable: Throwable) {
            logger.error("notifyTournament failed", throwable)
        }
    }

    /**
     * The move is not read from the response; the post result is discarded as Unit.
     */
    override fun nextMove(request: MoveRequest) = runBlocking(Dispatchers.IO) {
        logger.debug("moveRequest at $moveUrl")
        try {
            client.post<Unit>(moveUrl) {
                body = request
                contentType(ContentType.Application.Json)
            }
        } catch (throwable: Throwable) {
            logger.error("moveRequest failed", throwable)
        }
    }
}
