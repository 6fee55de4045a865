/*
 * Posts a tournament configuration to the server as authorized JSON, blocking the caller until the
 * request finishes.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.net.URL
import kotlinx.coroutines.runBlocking

/**
 * Posts the game configuration as a new tournament; it is started right away when competitors are given.
 */
internal fun RobotWarsClient.createTournament(gameConfig: GameConfigApi) {
    runBlocking {
        httpClient.post<Unit> {
            // One or more competitor UUIDs give serverUrl/tournament?createAndStart; none gives
            // serverUrl/tournament.
            val createStartQueryParam = if (gameConfig.competitorUuids.isNotEmpty()) "?createAndStart" else ""
            url(URL("${appState.serverUrl}/tournament$createStartQueryParam"))
            header("Authorization", appState.token)
            // Gson serializes the whole config object, including competitorUuids, as the JSON
            // body.
            body = TextContent(Gson().toJson(gameConfig), ContentType.Application.Json)
        }
    }
}
