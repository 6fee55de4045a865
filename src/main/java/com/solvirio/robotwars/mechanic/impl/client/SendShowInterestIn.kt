/*
 * Posts a spectator's list of interest UUIDs to the server as a JSON array, sending the given
 * token for authorization, and reports the outcome only through the logger.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.net.URL

/**
 * Failures never reach the caller: every exception is logged and swallowed, and non-OK statuses
 * are only logged. The response is closed once its status is handled.
 */
internal suspend fun RobotWarsClient.sendShowInterestIn(
    httpClient: HttpClient,
    spectatorUuid: String,
    token: String,
    interestUuids: List<String>
) {
    try {
        val response: HttpResponse =
            httpClient.post {
                // The path is built from appState.serverUrl with spectatorUuid inserted as-is; a
                // malformed result makes URL throw, which the catch below logs.
                this.url(
                    URL(
                        "${appState.serverUrl}/spectator/${spectatorUuid}/showingInterestIn"
                    )
                )
                // The token goes out verbatim as the header value, and no scheme prefix is added
                // here.
                this.header("Authorization", token)
                // Gson turns the list into a JSON array of strings, for example ["a","b"]; an
                // empty list sends [].
                this.body = TextContent(
                    Gson().toJson(interestUuids),
                    contentType = ContentType.Application.Json
                )
            }

        // Only the error branch reads the response body, so its text appears in the log.
        when (response.status) {
            HttpStatusCode.OK -> logger.info("interest was successfully placed")
            HttpStatusCode.Unauthorized -> logger.warn("Not authorized to show interest")
            else -> logger.error("Error, ${response.readText()} (${response.status})")
        }
        response.close()
    } catch (exception: Exception) {
        logger.error(exception.localizedMessage, exception)
    }
}
