/*
 * Sends game events and move requests to a remote endpoint over HTTP, turning each domain object
 * into its api form and then into a JSON body with Gson. Every call blocks the calling thread on
 * the IO dispatcher until the POST finishes. Any exception is logged rather than rethrown, so
 * callers never see a failure. All endpoint addresses are built once, from the base url given at
 * construction.
 */
package com.solvirio.robotwars.mechanic.impl

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.bout.MoveRequest
import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.tournament.CommChannel
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

/**
 * One client and one base url serve both the CommChannel and the SpectatorCommChannel roles.
 */
class KtorCommChannel(private val client: HttpClient, url: String) : CommChannel, SpectatorCommChannel {

    private val logger = LoggerFactory.getLogger("KtorCompetitorCommChannel")

    private val notifyClientUrl = url + "/notifyClient"
    private val notifyBoutUrl = url + "/notifyBout"
    private val notifyTournamentUrl = url + "/notifyTournament"

    private val moveUrl = url + "/moveRequest"

    /**
     * An unreachable endpoint produces only a warning with the message, plus a full stack trace at
     * debug level.
     */
    override fun notify(clientConfig: ClientConfig) = runBlocking(Dispatchers.IO) {
        try {
            client.post<Unit> {
                // A malformed base url makes URL throw here, inside the try, so that error is
                // swallowed and logged as well.
                url(URL(notifyClientUrl))
                body = TextContent(Gson().toJson(ClientConfigApi.fromClientConfig(clientConfig)), ContentType.Application.Json)
            }
        } catch (e: Exception) {
            logger.warn(e.localizedMessage)
            logger.debug("With exception", e)
        }
    }

    override fun notify(bout: Bout) = runBlocking(Dispatchers.IO) {
        try {
            client.post<Unit> {
                url(URL(notifyBoutUrl))
                body = TextContent(Gson().toJson(BoutApi.Converter.fromBout(bout)), ContentType.Application.Json)
            }
        } catch (e: Exception) {
            logger.warn(e.localizedMessage)
            logger.debug("With exception", e)
        }
    }

    override fun notify(tournament: Tournament) = runBlocking(Dispatchers.IO) {
        try {
            client.post<Unit> {
                url(URL(notifyTournamentUrl))
                body = TextContent(Gson().toJson(TournamentApi.Converter.fromTournament(tournament)), ContentType.Application.Json)
            }
        } catch (e: Exception) {
            logger.warn(e.localizedMessage)
            logger.debug("With exception", e)
        }
    }

    /**
     * The response is read as a String but then discarded, so nothing from the reply reaches the
     * caller.
     */
    override fun nextMove(request: MoveRequest) {
        runBlocking(Dispatchers.IO) {
            try {
                client.post<String> {
                    url(URL(moveUrl))
                    body = TextContent(Gson().toJson(MoveRequestApi.fromMoveRequest(request)), ContentType.Application.Json)
                }
            } catch (ex: Exception) {
                logger.warn(ex.localizedMessage)
                logger.debug("With exception", ex)
            }
        }
    }

}
