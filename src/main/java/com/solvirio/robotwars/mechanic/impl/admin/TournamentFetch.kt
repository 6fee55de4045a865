/*
 * Fetch the tournament list with an authorized GET request and return the raw response body as a
 * string, suspending until the call completes.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import io.ktor.client.HttpClient
import io.ktor.client.call.call
import io.ktor.client.call.receive
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.net.URL

internal suspend fun fetchTournaments(client: HttpClient, serverUrl: String, token: String): String {
    return client.call(
        HttpRequestBuilder().apply {
            method = HttpMethod.Get
            // Building a java.net.URL throws MalformedURLException when the combined string cannot
            // be parsed.
            url(URL("$serverUrl/tournament"))
            header("Authorization", token)
        }
    ).receive()
}
