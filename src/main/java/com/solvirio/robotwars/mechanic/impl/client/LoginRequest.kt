/*
 * Logs in to the server by POSTing the credentials as JSON and writing the returned body into a
 * reference the caller supplies.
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
import kotlin.jvm.internal.Ref

/**
 * Posts the credentials as JSON to /login and stores the response body in token on OK. Failures
 * are logged, never thrown.
 */
internal suspend fun RobotWarsClient.loginRequest(
    client: HttpClient,
    credentials: Credentials,
    token: Ref.ObjectRef<String>
) {
    // Any exception, including a network failure, is caught below, so the caller only sees that
    // token was not set.
    try {

        val response = client.post<HttpResponse> {
            url(URL("${appState.serverUrl}/login"))
            body = TextContent(text = Gson().toJson(credentials), contentType = ContentType.Application.Json)
        }

        when (response.status) {
            HttpStatusCode.OK -> {
                logger.info("login succeeded")
                // The raw body text becomes the token with no JSON parsing, and the Ref lets the
                // caller read it after the call.
                token.element = response.readText()
            }
            // A rejected login is logged as a warning with the server's message, and token keeps
            // its previous value.
            HttpStatusCode.Unauthorized -> logger.warn(response.readText())
            else -> logger.error("Error, this one failed bad? " + response.readText() + " (" + response.status + ")")
        }
    } catch (e: Exception) {
        logger.error(e.localizedMessage, e)
    }
}
