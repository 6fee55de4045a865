/*
 * Delivers a move response for one bout to the game server, serialising it with Gson and posting
 * it as JSON, then logging the outcome by HTTP status. The call blocks until the exchange finishes
 * and reports no result to the caller, since every failure ends up in the log.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.runBlocking
import java.net.URL

fun RobotWarsClient.respondWithMove(
    httpClient: HttpClient,
    moveRequest : MoveRequestApi,
    token : String,
    moveResponse : MoveResponseApi
) {
    // runBlocking holds the calling thread until the post and its logging finish.
    runBlocking {
        try {

            val response = httpClient.post<HttpResponse> {

                // The path comes from the request's boutUuid, so the response is filed under the
                // bout that asked for it.
                url(URL(appState.serverUrl + "/bout/${moveRequest.boutUuid}/moveResponse"))

                // The token is sent unchanged as the whole Authorization value, with no scheme
                // prefix added here.
                header(HttpHeaders.Authorization, token)
                body = TextContent(Gson().toJson(moveResponse), ContentType.Application.Json)
            }

            when (response.status) {
                HttpStatusCode.OK -> logger.info("move response successfully delivered")
                HttpStatusCode.Unauthorized -> logger.warn("Not authorized to respond to move request")
                else -> {
                    logger.error("Error, this one failed bad? " + response.readText() + " (" + response.status + ")")
                }
            }

            response.close()
        } catch (e: Exception) {
            // Network, URL or serialisation errors are swallowed after logging, so callers cannot
            // tell whether delivery happened.
            logger.error(e.localizedMessage, e)
        }
    }
}
