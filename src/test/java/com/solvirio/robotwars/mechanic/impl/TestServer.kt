/*
 * Test helpers that talk to one running server. The TestServer object starts the server on first
 * use and wraps java.net.http calls with JSON bodies and tokens. ShootingCompetitors is a tiny
 * HTTP endpoint that plays bouts by answering each move request. Tests reach TestServer through
 * start() or url, get a token from login or player, and pass that token to call for each route.
 * config builds the GameConfigApi body used to create tournaments.
 */
package com.solvirio.robotwars.mechanic.impl

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.impl.api.DirectionApi
import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import com.sun.net.httpserver.HttpServer
import io.ktor.server.engine.commandLineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The real server, started once per test run from application.conf on port 8080, the address the
 * admin and client programs use.
 */
object TestServer {
    const val url = "http://localhost:8080"

    init {
        // With wait = false, start returns at once, so the tests run while the engine serves
        // requests.
        embeddedServer(Netty, commandLineEnvironment(emptyArray())).start(wait = false)
    }

    /**
     * Returns the object itself. Calling it forces the object's init, and with it the server
     * start, before the first request.
     */
    fun start() = this

    private val http = HttpClient.newHttpClient()

    /**
     * Error statuses come back as normal responses rather than exceptions, so tests can assert
     * 401, 404 or 409. A null body sends no body, and anything else is serialized with Gson. The
     * Authorization header is added only when a token is given, and the token is sent exactly as
     * login returned it, Bearer prefix included.
     */
    fun call(method: String, path: String, token: String? = null, body: Any? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("$url$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(Gson().toJson(it)) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        token?.let { request.header("Authorization", it) }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * The token is the raw response body, whatever the status.
     */
    fun login(username: String, password: String): String = call("POST", "/login", body = mapOf("username" to username, "password" to password)).body()

    /**
     * The signup result is ignored, so calling this twice with one name still logs in, as long as
     * the stored password is pw.
     */
    fun player(name: String): String {
        call("POST", "/signup", body = mapOf("username" to name, "password" to "pw"))
        return login(name, "pw")
    }

    fun config(name: String, competitorUuids: List<String> = emptyList(), pairingSize: Int = 2) = GameConfigApi(
        name, 6, pairingSize, 1, competitorUuids, 0.0, 0.0, 0.0, 0.0, 1, 1, 10, 10, 0, 0, 3L
    )
}

/**
 * Competitors answering each move request at once: walk to the other robot's row, then shoot at it.
 */
class ShootingCompetitors(private val token: String) {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url = "http://localhost:${server.address.port}"
    val requests = mutableListOf<MoveRequestApi>()

    init {
        // Every request body is parsed as MoveRequestApi, but only paths ending in /moveRequest
        // are recorded and answered.
        server.createContext("/") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader().readText(), MoveRequestApi::class.java)
            // The server's outgoing request is completed and closed before the move response is
            // posted back.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
            if (exchange.requestURI.path.endsWith("/moveRequest")) {
                synchronized(requests) { requests += request }
                TestServer.call("POST", "/bout/${request.boutUuid}/moveResponse", token, aim(request))
            }
        }
        server.start()
    }

    private fun aim(request: MoveRequestApi): MoveResponseApi {
        // Looks up its own robot by treating the robots list as indexed by player number.
        val me = request.arena.robots[request.arena.activePlayer].position
        // Targets the first robot of another player that is still alive.
        val other = request.arena.robots.first { it.player != request.arena.activePlayer && it.health > 0 }.position
        // For example, with me on (0,0) and the other robot on (3,4), the robot takes three S
        // steps to row 3 and then shoots E along that row. If both share a column, there are no
        // steps and the shot goes N or S.
        val walk = if (me.col == other.col) emptyList()
        else List(Math.abs(other.row - me.row)) { if (other.row > me.row) DirectionApi.S else DirectionApi.N }
        val shoot = when {
            me.col == other.col -> if (other.row > me.row) DirectionApi.S else DirectionApi.N
            else -> if (other.col > me.col) DirectionApi.E else DirectionApi.W
        }
        // Loads no shield, fires 5 energy and does not ram.
        return MoveResponseApi(request.requestUuid, request.arena.activePlayer, walk, 0, shoot, 5, null)
    }

    fun stop() = server.stop(0)
}
