/*
 * Logs in by posting the stored credentials as JSON to the server's login path, and on a 200
 * response keeps the response body as the token in the shared AppState.
 */
package com.solvirio.robotwars.mechanic.impl.admin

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

internal suspend fun RobotWarsClient.loginWith(httpClient: HttpClient, appState: AppState) {
    try {
        val response: HttpResponse = httpClient.post {
            url(URL("${appState.serverUrl}/login"))
            body = TextContent(text = Gson().toJson(appState.credentials), contentType = ContentType.Application.Json)
        }
        val status = response.status
        when {
            status == HttpStatusCode.OK -> {
                logger.info("login succeeded")
                // Only a 200 sets the token; other statuses leave any earlier token as it was.
                appState.token = response.readText()
            }
            status == HttpStatusCode.Unauthorized -> {
                logger.warn(response.status.toString())
            }
            else -> {
                logger.error("Error, this one failed bad? ${response.readText()} (${response.status})")
            }
        }
        // Releases the response once any body read in the branches above is done.
        response.close()
    } catch (e: Exception) {
        // Any failure, such as a malformed URL or a network error, is logged and not rethrown, so
        // the caller gets no exception.
        logger.error(e.localizedMessage, e)
    }
}
