/*
 * Sends the credentials as a JSON body in a POST to the server's /signup endpoint and logs the
 * outcome by status: Created as success, Conflict as a warning with the response text, and any
 * other status as an error.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.net.URL

/**
 * The try is the whole expression body, so any exception from building the URL, sending or reading
 * the response is logged and the function returns Unit.
 */
internal suspend fun RobotWarsClient.signupRequest(httpClient: HttpClient, credentials: Credentials) = try {
    val response: HttpResponse = httpClient.post {
        url(URL("${appState.serverUrl}/signup"))
        body = TextContent(Gson().toJson(credentials), ContentType.Application.Json)
    }
    when (response.status) {
        HttpStatusCode.Created -> {
            logger.info("signup succeeded")
        }
        HttpStatusCode.Conflict -> {
            logger.warn(response.readText())
        }
        else -> {
            logger.error("Error, this one failed bad? ${response.readText()} (${response.status})")
        }
    }
} catch (e: Exception) {
    logger.error(e.localizedMessage, e)
}
