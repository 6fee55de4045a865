/*
 * Registers a competitor with the game server by posting the client configuration as JSON, then
 * logs the outcome by response status.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlin.jvm.internal.Ref
import java.net.URL

/**
 * The result leaves through the mutable clientUuid holder because the function returns nothing. On
 * any exception or a status other than OK it keeps its previous value.
 */
internal suspend fun RobotWarsClient.registerCompetitor(
    httpClient: HttpClient,
    token: String,
    clientConfig: ClientConfigApi,
    clientUuid: Ref.ObjectRef<String>
) {
    try {
        val response: HttpResponse = httpClient.post {
            // The endpoint is appState.serverUrl with "/competitor" appended; a malformed result
            // makes the URL constructor throw, which the catch below handles.
            url(URL(appState.serverUrl + "/competitor"))
            // The token is sent unchanged as the whole Authorization header value, with no scheme
            // prefix added.
            header("Authorization", token)
            body = TextContent(Gson().toJson(clientConfig), ContentType.Application.Json)
        }

        when (response.status) {
            HttpStatusCode.OK -> {
                logger.info("register competitor succeeded")
                // The entire response body text becomes the UUID, without parsing or trimming.
                clientUuid.element = response.readText()
            }
            HttpStatusCode.Unauthorized -> {
                logger.warn("Not authorized to register")
            }
            else -> {
                // The body is read here so the server's error text appears in the log alongside
                // the status.
                logger.error("Error, this one failed bad? ${response.readText()} (${response.status})")
            }
        }
        // Reached after every status branch that completes without throwing.
        response.close()
    } catch (e: Exception) {
        // Nothing is rethrown, so a caller learns of failure only from the holder keeping its
        // previous value.
        logger.error(e.localizedMessage, e)
    }
}
