/*
 * Registers this client as a spectator by posting the spectator config as JSON, with the stored
 * token, to the server's /spectator endpoint, and saves the response body as the client UUID on
 * success.
 */
package com.solvirio.robotwars.mechanic.impl.admin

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
import kotlinx.coroutines.runBlocking
import java.net.URL

internal fun RobotWarsClient.registerSpectator(
        httpClient: HttpClient,
        appState: AppState,
        spectatorConfig: ClientConfigApi
) {
    // runBlocking makes this call synchronous, so the calling thread waits for the whole request.
    runBlocking {
        try {
            val responseRegisterAdmin = httpClient.post<HttpResponse> {
                url(URL("${appState.serverUrl}/spectator"))
                header("Authorization",appState.token)
                body = TextContent(Gson().toJson(spectatorConfig), ContentType.Application.Json)
            }
            when(responseRegisterAdmin.status) {
                HttpStatusCode.OK -> {
                    logger.info("register admin succeeded")
                    // Only a 200 reply sets clientUuid; on any other status it keeps its previous
                    // value.
                    appState.clientUuid = responseRegisterAdmin.readText()
                }
                HttpStatusCode.Unauthorized -> {
                    logger.warn("Not authorized to register")
                }
                else -> {
                    logger.error("Error, this one failed bad? " + responseRegisterAdmin.readText() + " (" + responseRegisterAdmin.status + ")")
                }
            }
            responseRegisterAdmin.close()
        } catch (e: Exception) {
            // Any exception, such as a malformed serverUrl rejected by URL(), is logged and
            // swallowed, so the caller gets no error signal.
            logger.error(e.localizedMessage, e)
        }
    }
}
