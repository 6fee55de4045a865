/*
 * Deletes one competitor by UUID through an authorized DELETE request, blocking until the server
 * answers.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.url
import java.net.URL
import kotlinx.coroutines.runBlocking

/**
 * Takes the client, server URL and token as arguments rather than from a RobotWarsClient.
 */
internal fun deleteCompetitor(httpClient: HttpClient, serverUrl: String, uuid : String, token : String) {
    runBlocking {
        httpClient.delete<Unit> {
            url(URL("$serverUrl/competitor/$uuid"))
            header("Authorization", token)
        }
    }
}
