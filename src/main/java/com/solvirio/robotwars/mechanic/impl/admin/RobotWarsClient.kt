/*
 * Gives an admin GUI blocking access to a robot-wars server's endpoints for tournaments,
 * competitors, spectators and statistics. A GuiListener must be set before startup, which asks it
 * for credentials, logs in and only then opens the main menu. Each request URL is built from
 * appState.serverUrl, and the admin requests send appState.token as is in the Authorization
 * header, so login must have set it first. Every call wraps a suspending Ktor request in
 * runBlocking, blocking the calling thread, and JSON replies are read as String and parsed by the
 * reified Gson helper.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStatisticsApi
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

class RobotWarsClient(private val clientConfig: ClientConfigApi, internal val appState: AppState) {
    internal val logger = LoggerFactory.getLogger("RobotWarsClient")

    /**
     * One OkHttp-backed client is shared by all requests of this instance.
     */
    internal val httpClient = HttpClient(OkHttp)

    /**
     * Null until setGuiListener is called; startup then throws, while notifyGui does nothing.
     */
    private var listener: GuiListener? = null

    fun setGuiListener(listener: GuiListener) {
        this.listener = listener
    }

    fun startup() {
        val guiListener = listener ?: throw IllegalStateException("gui Listener was not initialized")

        logger.debug("login as admin")
        val credentials = guiListener.getLoginCredentials()
        login(credentials)

        logger.debug("startup finished")
        // If login throws, the exception leaves startup and the main menu is not shown.
        guiListener.showMainMenu()
    }

    private fun HttpClient.login(appState: AppState) {
        runBlocking {
            val token: String = post {
                url(URL("${appState.serverUrl}/login"))
                body = TextContent(Gson().toJson(appState.credentials), ContentType.Application.Json)
            }
            appState.token = token
        }
    }

    private fun HttpClient.registerSpectator(appState: AppState, spectatorConfig: ClientConfigApi) {
        runBlocking {
            post<Unit> {
                url(URL("${appState.serverUrl}/spectator"))
                header("Authorization", appState.token)
                body = TextContent(Gson().toJson(spectatorConfig), ContentType.Application.Json)
            }
        }
    }

    /**
     * Reads the whole body as text and lets the reified helper build the List; competitors,
     * spectators and statistics follow the same pattern.
     */
    private fun HttpClient.getTournaments(token: String): List<TournamentApi> {
        val content = runBlocking {
            get<String> {
                url(URL("${appState.serverUrl}/tournament"))
                header("Authorization", token)
            }
        }
        return Gson().fromJson(content)
    }

    private fun HttpClient.getCompetitors(token: String): List<ClientConfigApi> {
        val content = runBlocking {
            get<String> {
                url(URL("${appState.serverUrl}/competitor"))
                header("Authorization", token)
            }
        }
        return Gson().fromJson(content)
    }

    /**
     * Body-less DELETE of one competitor by uuid; nothing is returned, so success shows only as
     * the absence of an exception.
     */
    private fun HttpClient.deleteCompetitor(token: String, uuid: String) {
        runBlocking {
            delete<Unit> {
                url(URL("${appState.serverUrl}/competitor/$uuid"))
                header("Authorization", token)
            }
        }
    }

    private fun HttpClient.getSpectators(token: String): List<ClientConfigApi> {
        val content = runBlocking {
            get<String> {
                url(URL("${appState.serverUrl}/spectator"))
                header("Authorization", token)
            }
        }
        return Gson().fromJson(content)
    }

    private fun HttpClient.deleteSpectator(token: String, uuid: String) {
        runBlocking {
            delete<Unit> {
                url(URL("${appState.serverUrl}/spectator/$uuid"))
                header("Authorization", token)
            }
        }
    }

    // Keeps generic type arguments (e.g. List<T>) for Gson via a TypeToken of the reified type
    private inline fun <reified T> Gson.fromJson(json: String): T =
        this.fromJson(json, object : TypeToken<T>() {}.type)

    /**
     * Stores the credentials in the shared appState before logging in, replacing any earlier ones.
     */
    fun login(credentials: Credentials) {
        appState.credentials = credentials
        runBlocking { loginWith(httpClient, appState) }
    }

    fun registerSpectator() {
        registerSpectator(httpClient, appState, clientConfig)
    }

    /**
     * Reads the token from appState at call time, so these public methods need a completed login
     * first.
     */
    fun getAllTournaments(): List<TournamentApi> {
        return httpClient.getTournaments(appState.token)
    }

    fun getAllCompetitors(): List<ClientConfigApi> {
        return httpClient.getCompetitors(appState.token)
    }

    fun deleteCompetitor(uuid: String) {
        httpClient.deleteCompetitor(appState.token, uuid)
    }

    fun getAllSpectators(): List<ClientConfigApi> {
        return httpClient.getSpectators(appState.token)
    }

    fun deleteSpectator(uuid: String) {
        httpClient.deleteSpectator(appState.token, uuid)
    }

    /**
     * Starting is triggered by a GET on the start path, and any response body is ignored.
     */
    fun startTournament(tournamentUuid: String) {
        runBlocking {
            httpClient.get<Unit> {
                url(URL("${appState.serverUrl}/tournament/$tournamentUuid/start"))
                header("Authorization", appState.token)
            }
        }
    }

    fun deleteTournament(tournamentUuid: String) {
        runBlocking {
            httpClient.delete<Unit> {
                url(URL("${appState.serverUrl}/tournament/$tournamentUuid"))
                header("Authorization", appState.token)
            }
        }
    }

    /**
     * Does nothing while no listener is set.
     */
    fun notifyGui() {
        listener?.refresh()
    }

    /**
     * Example: uuid abc requests serverUrl/tournament/abc/stats, and the JSON reply is parsed into
     * one TournamentStatisticsApi.
     */
    fun getTournamentStatistics(tournamentUuid: String): TournamentStatisticsApi {
        val content = runBlocking {
            httpClient.get<String> {
                url(URL("${appState.serverUrl}/tournament/$tournamentUuid/stats"))
                header("Authorization", appState.token)
            }
        }
        return Gson().fromJson(content)
    }
}
