/*
 * Sends spectator notifications over HTTP. Each notify overload converts a client config, bout or
 * tournament to its API form, serializes it to JSON with Gson and POSTs it to an endpoint built
 * from the base url. Each call blocks its caller on the IO dispatcher until the request completes
 * or fails. Any exception is logged rather than rethrown, so callers never see delivery errors.
 */
package com.solvirio.robotwars.mechanic.impl

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KtorSpectatorCommChannel(
    private val client: HttpClient,
    private val url: String
) : SpectatorCommChannel {
    private val logger: Logger = LoggerFactory.getLogger("KtorSpectatorCommChannel")

    private val notifyClientUrl = "$url/notifyClient"
    private val notifyBoutUrl = "$url/notifyBout"
    private val notifyTournamentUrl = "$url/notifyTournament"

    /**
     * runBlocking makes the call synchronous; it returns only after the POST finishes or the
     * exception is logged.
     */
    override fun notify(clientConfig: ClientConfig) = runBlocking(Dispatchers.IO) {
        try {
            client.post<Unit> {
                // URL() throws on a malformed base url, which the catch below handles the same way
                // as a network failure.
                this.url(URL(notifyClientUrl))
                body = TextContent(Gson().toJson(ClientConfigApi.fromClientConfig(clientConfig)), ContentType.Application.Json)
            }
        } catch (e: Exception) {
            // The warning carries only the message; the full stack trace appears only when debug
            // logging is enabled.
            logger.warn(e.localizedMessage)
            logger.debug("With exception", e)
        }
    }

    /**
     * Follows the same blocking, log-on-failure sequence as the client-config overload, but posts
     * to the bout endpoint.
     */
    override fun notify(bout: Bout) = runBlocking(Dispatchers.IO) {
        try {
            client.post<Unit> {
                this.url(URL(notifyBoutUrl))
                body = TextContent(Gson().toJson(BoutApi.fromBout(bout)), ContentType.Application.Json)
            }
        } catch (e: Exception) {
            logger.warn(e.localizedMessage)
            logger.debug("With exception", e)
        }
    }

    override fun notify(tournament: Tournament) = runBlocking(Dispatchers.IO) {
        try {
            client.post<Unit> {
                this.url(URL(notifyTournamentUrl))
                body = TextContent(Gson().toJson(TournamentApi.fromTournament(tournament)), ContentType.Application.Json)
            }
        } catch (e: Exception) {
            logger.warn(e.localizedMessage)
            logger.debug("With exception", e)
        }
    }

    /**
     * The logger comes from a fixed name and the endpoint urls derive from url, so in practice
     * equality turns on client and url.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KtorSpectatorCommChannel

        if (client != other.client) return false
        if (url != other.url) return false
        if (logger != other.logger) return false
        if (notifyClientUrl != other.notifyClientUrl) return false
        if (notifyBoutUrl != other.notifyBoutUrl) return false
        if (notifyTournamentUrl != other.notifyTournamentUrl) return false

        return true
    }

    /**
     * Combines the same fields in the same order as equals, so equal instances produce equal hash
     * codes.
     */
    override fun hashCode(): Int {
        var result = client.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + logger.hashCode()
        result = 31 * result + notifyClientUrl.hashCode()
        result = 31 * result + notifyBoutUrl.hashCode()
        result = 31 * result + notifyTournamentUrl.hashCode()
        return result
    }
}
