/*
 * Wraps the HTTP exchange between a GUI client and a robot wars server. startup signs up, logs in,
 * and registers a competitor and a spectator, storing the token and uuids in the shared AppState
 * that every later request reads. Each public request method runs a Ktor call inside runBlocking,
 * so it blocks the calling thread until the server answers. The suspend notify methods and
 * generateNextMove pass server data on to the GUI listener. setGuiListener must be called before
 * startup.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.response.HttpResponse
import io.ktor.client.response.readText
import io.ktor.http.HttpStatusCode
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * appState is internal and mutable, so the token and uuids written by startup are visible to other
 * code that holds the same AppState.
 */
class RobotWarsClient(private val credentials: Credentials,
                      private val clientConfig: ClientConfigApi,
                      internal val appState: AppState) {

    internal val logger: Logger = LoggerFactory.getLogger("RobotWarsClient")

    /**
     * One OkHttp-backed client is reused by every request this class makes.
     */
    private val httpClient: HttpClient = HttpClient(OkHttp)
    /**
     * Stays null until setGuiListener is called; the notify methods and generateNextMove then do
     * nothing.
     */
    private var listener: GuiListener? = null
    fun setGuiListener(listener: GuiListener) {
        this.listener = listener
    }

    /**
     * The order matters: the register calls read appState.token, so login must finish first.
     * showMainMenu runs only after all four steps return without throwing. The listener check
     * comes first, so without a GUI no request is sent.
     */
    fun startup() {
        if (listener != null) {
            logger.debug("signup")
            signup(httpClient, credentials)
            logger.debug("login")
            appState.token = login(httpClient, credentials)
            logger.debug("registering client")
            appState.competitorUuid = registerCompetitor(httpClient, appState.token, clientConfig)
            logger.debug("registering for push notifications")
            appState.spectatorUuid = registerSpectator(httpClient, appState.token, clientConfig)
            logger.debug("startup finished")
            listener!!.showMainMenu()
        } else {
            throw IllegalStateException("gui Listener was not initialized")
        }
    }

    private fun signup(httpClient: HttpClient, credentials: Credentials) {
        runBlocking {
            signupRequest(httpClient, credentials)
        }
    }

    private fun login(httpClient: HttpClient, credentials: Credentials): String {
        // The holder starts as "" and is handed to the suspending helper so it can set the token
        // from inside runBlocking; if the helper sets nothing, login returns "".
        val token = Ref.ObjectRef<String>().apply { element = "" }
        runBlocking { loginRequest(httpClient, credentials, token) }
        return token.element
    }

    private fun registerCompetitor(httpClient: HttpClient, token: String, clientConfig: ClientConfigApi): String {
        val competitorUuid = Ref.ObjectRef<String>().apply { element = "" }
        runBlocking { registerCompetitor(httpClient, token, clientConfig, competitorUuid) }
        return competitorUuid.element
    }

    private fun registerSpectator(httpClient: HttpClient, token: String, clientConfig: ClientConfigApi): String {
        // The holder is nullable, and a null left in it is turned into "" on return.
        val spectatorUuid = Ref.ObjectRef<String?>().apply { element = "" }
        runBlocking { registerSpectator(this@RobotWarsClient, httpClient, token, clientConfig, spectatorUuid) }
        return spectatorUuid.element ?: ""
    }

    private fun getTournaments(httpClient: HttpClient, token: String): List<TournamentApi> {
        var tournaments: List<TournamentApi> = listOf()
        runBlocking {
            val response = httpClient.get<HttpResponse> {
                url(URL("${appState.serverUrl}/tournament"))
                header("Authorization", token)
            }
            // Any status other than 200 logs the body and status and leaves the empty list as the
            // result.
            if (response.status != HttpStatusCode.OK) {
                logger.error("Error, ${response.readText()} (${response.status})")
                return@runBlocking
            }
            tournaments = Gson().fromJson(response.readText())
        }

        return tournaments
    }

    private fun getTournament(httpClient: HttpClient, token: String, tournamentUuid: String): TournamentApi? {
        var tournament: TournamentApi? = null
        runBlocking {
            val response = httpClient.get<HttpResponse> {
                url(URL("${appState.serverUrl}/tournament/$tournamentUuid"))
                header("Authorization", token)
            }
            // A 404 is logged as a warning and any other failure as an error; either way the
            // method returns null.
            if (response.status != HttpStatusCode.OK) {
                if (response.status == HttpStatusCode.NotFound) {
                    logger.warn("Tournament $tournamentUuid not found")
                } else {
                    logger.error("Error, ${response.readText()} (${response.status})")
                }
                return@runBlocking
            }
            // Uses the reified helper below, so the target type comes from the variable
            // declaration.
            tournament = Gson().fromJson(response.readText())
        }

        return tournament
    }

    private fun signupToTournament(httpClient: HttpClient, token: String, tournamentUuid: String, competitorUuid: String) {
        runBlocking {
            // Unlike the other requests, failures here are caught and logged rather than thrown,
            // so callers get no sign that the signup failed.
            try {
                val response = httpClient.get<HttpResponse> {
                    url(URL("${appState.serverUrl}/tournament/$tournamentUuid/signup/$competitorUuid"))
                    header("Authorization", token)
                }

                if (response.status == HttpStatusCode.OK) {
                    logger.info("signup to tournament succeeded")
                } else if (response.status == HttpStatusCode.Unauthorized) {
                    logger.warn("Not authorized to signup")
                } else {
                    logger.error("Error, ${response.readText()} (${response.status})")
                }
                // Releases the response once its status has been checked and, on error, its body
                // read.
                response.close()
            } catch (e: Exception) {
                logger.error(e.localizedMessage, e)
            }
        }
    }

    private fun respondWithMove(httpClient: HttpClient, token: String, moveRequest: MoveRequestApi, moveResponse: MoveResponseApi) {
        runBlocking {
            respondWithMove(httpClient, moveRequest, token, moveResponse)
        }
    }

    private fun showInterestIn(httpClient: HttpClient, token: String, spectatorUuid: String, interestUuids: List<String>) {
        runBlocking {
            sendShowInterestIn(httpClient, spectatorUuid, token, interestUuids)
        }
    }

    // Deserializes with the reified type so generic arguments are kept
    private inline fun <reified T> Gson.fromJson(json: String): T =
            this.fromJson(json, object : TypeToken<T>() {}.type)

    /**
     * Runs the listener callback on the IO dispatcher, and the caller suspends until it returns.
     */
    suspend fun notify(clientConfig: ClientConfigApi) {
        withContext(Dispatchers.IO) {
            listener?.notify(clientConfig)
        }
    }

    suspend fun notify(bout: BoutApi) {
        withContext(Dispatchers.IO) {
            listener?.notify(bout)
        }
    }

    suspend fun notify(tournament: TournamentApi) {
        withContext(Dispatchers.IO) {
            listener?.notify(tournament)
        }
    }

    /**
     * The request is stored before the GUI is shown, so it is already recorded when the user's
     * move later comes back through respondWithMove.
     */
    suspend fun generateNextMove(request: MoveRequestApi) {
        withContext(Dispatchers.IO) {
            // The key is this client's own competitorUuid, which startup set.
            appState.pendingMoveRequests.put(appState.competitorUuid, request)
            listener?.showMoveRequest(request.arena, request.playersToCompetitors)
        }
    }

    /**
     * Relies on the token that startup stored; if it is called before startup, whatever token
     * AppState held is sent.
     */
    fun getAllTournaments(): List<TournamentApi> {
        return getTournaments(httpClient, appState.token)
    }

    fun getTournamentDetails(tournamentUuid: String): TournamentApi? {
        return getTournament(httpClient, appState.token, tournamentUuid)
    }

    /**
     * Signs up the competitor that startup registered, using the uuid stored in appState.
     */
    fun signupToTournament(tournamentUuid: String) {
        signupToTournament(httpClient, appState.token, tournamentUuid, appState.competitorUuid)
    }

    fun respondWithMove(moveRequest: MoveRequestApi, moveResponse: MoveResponseApi) {
        respondWithMove(httpClient, appState.token, moveRequest, moveResponse)
    }

    /**
     * Uses the spectatorUuid from startup, which is "" if the registration helper left it null.
     */
    fun showInterestIn(uuid: List<String>) {
        showInterestIn(httpClient, appState.token, appState.spectatorUuid, uuid)
    }
}
