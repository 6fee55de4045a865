/*
 * Deletes one spectator, identified by uuid, through an authorized DELETE request and discards the
 * response body.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.url
import java.net.URL

internal suspend fun deleteSpectatorRequest(
    httpClient: HttpClient,
    serverUrl: String,
    uuid: String,
    token: String
) =
    httpClient.delete<Unit> {
        // The uuid goes into the path unencoded.
        url(URL("$serverUrl/spectator/$uuid"))
        header("Authorization", token)
    }
