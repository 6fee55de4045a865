/*
 * Registers this client as a spectator by sending its config to the server and storing the
 * server's reply in a caller-supplied Ref. The caller sees the outcome only through that Ref,
 * which is left unchanged on 401, on any other status, or when an exception is caught and logged.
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
 * Posts the client config as JSON to the server's spectator endpoint with the token as
 * Authorization header, and returns the reply to OK through clientUuid.
 */
suspend fun registerSpectator(client: RobotWarsClient, httpClient: HttpClient, token: String, clientConfig: ClientConfigApi, clientUuid: Ref.ObjectRef<String?>) {
    try {
        val response = httpClient.post<HttpResponse> {
            // A malformed serverUrl makes URL throw here, which the catch below logs.
            this.url(URL(client.appState.serverUrl + "/spectator"))
            header("Authorization", token)
            // Gson serializes the config to JSON text, and TextContent sends it as
            // application/json.
            body = TextContent(Gson().toJson(clientConfig), contentType = ContentType.Application.Json)
        }

        when (response.status) {
            HttpStatusCode.OK -> {
                client.logger.info("register spectator succeeded")
                // The whole response body is taken as the uuid, with no parsing.
                clientUuid.element = response.readText()
            }
            HttpStatusCode.Unauthorized -> {
                client.logger.warn("Not authorized to register")
            }
            else -> {
                client.logger.error("Error, this one failed bad? ${response.readText()} (${response.status})")
            }
        }
        response.close()
    } catch (ex: Exception) {
        // Exceptions from URL building, the request and readText all stop here, so none reach the
        // caller.
        client.logger.error(ex.localizedMessage, ex)
    }
}
