/*
 * Fetches the competitor list with an authorized GET and returns the raw response body as unparsed
 * text.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import java.net.URL

internal suspend fun fetchCompetitors(
    httpClient: HttpClient,
    serverUrl: String,
    token: String
) =
    httpClient.get<String> {
        url(URL("$serverUrl/competitor"))
        // The token is sent verbatim, so callers must include any scheme prefix themselves.
        header("Authorization", token)
    }
