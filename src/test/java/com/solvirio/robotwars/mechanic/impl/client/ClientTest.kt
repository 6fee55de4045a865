/*
 * Checks the player-side RobotWarsClient against TestServer. Each Player bundles a client, its
 * AppState and a small HTTP listener that the server calls with move requests. The listener hands
 * each request to generateNextMove, and the GUI stub queues every arena the client shows. The
 * tests cover the startup sequence, closing of show-interest responses, and a tournament in which
 * two players sign up, receive requests and answer them.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.impl.TestServer
import com.solvirio.robotwars.mechanic.impl.api.ArenaApi
import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.CompetitorApi
import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientTest {
    private val admin = TestServer.start().login("admin", "admin")

    /** A client whose listener hands move requests to generateNextMove, as the program's own routes do. */
    private inner class Player(name: String) {
        val arenas = LinkedBlockingQueue<ArenaApi>()
        // Port 0 picks a free port, and the url registered with the server is built from it.
        private val listenerServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val appState = AppState(TestServer.url, userName = name, clientName = "$name-bot")
        val client = RobotWarsClient(
            Credentials(name, "pw"),
            ClientConfigApi("", "$name-bot", "http://localhost:${listenerServer.address.port}/client"),
            appState
        )

        init {
            // The server's request is answered only after generateNextMove returns, so the client
            // has handled the request before the server sees the reply.
            listenerServer.createContext("/client/moveRequest") { exchange ->
                val request = Gson().fromJson(exchange.requestBody.reader().readText(), MoveRequestApi::class.java)
                runBlocking { client.generateNextMove(request) }
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            listenerServer.start()
            // Only showMoveRequest does anything: it queues the arena for the tests to poll.
            client.setGuiListener(object : GuiListener {
                override fun showMainMenu() {}
                override fun showMoveRequest(arena: ArenaApi, playersToCompetitors: Map<Int, CompetitorApi>) {
                    arenas.add(arena)
                }
                override fun notify(tournament: TournamentApi) {}
                override fun notify(bout: BoutApi) {}
                override fun notify(clientConfig: ClientConfigApi) {}
            })
            // Runs after the listener is already serving, because startup registers the listener's
            // url with the server.
            client.startup()
        }
    }

    @Test
    fun `startup signs up, logs in and registers as competitor and spectator, also a second time`() {
        // Using the same name twice shows that the second startup still works when the user
        // already exists.
        val first = Player("lea").appState
        val again = Player("lea").appState
        listOf(first, again).forEach {
            assertTrue(it.token.startsWith("Bearer "))
            assertTrue(it.competitorUuid.isNotEmpty() && it.spectatorUuid.isNotEmpty())
        }
        // The first session's token lists the competitor the second session registered, since both
        // belong to lea.
        assertTrue(TestServer.call("GET", "/competitor", first.token).body().contains(again.competitorUuid))
    }

    @Test
    fun `showing interest closes the response, accepted or refused`() {
        val ivy = Player("ivy")
        val http = HttpClient(OkHttp)
        runBlocking {
            // Makes one call with ivy's token and one with an empty token, which the server
            // refuses.
            listOf(ivy.appState.token, "").forEach { ivy.client.sendShowInterestIn(http, ivy.appState.spectatorUuid, it, listOf("x")) }
            // Waits for every child job of the HttpClient. A response left open would keep a job
            // running past 5 seconds, and withTimeout then fails the test.
            withTimeout(5_000) { http.coroutineContext[Job]!!.children.forEach { it.join() } }
        }
    }

    @Test
    fun `players sign up to a tournament, get move requests and answer them`() {
        val (max, nia) = listOf(Player("max"), Player("nia"))
        val uuid = TestServer.call("POST", "/tournament", admin, TestServer.config("clientCup")).body()
        // The assertions below expect max to move first as player 0 and nia as player 1.
        max.client.signupToTournament(uuid)
        nia.client.signupToTournament(uuid)
        assertEquals(2, max.client.getTournamentDetails(uuid)!!.competitors.size)
        TestServer.call("GET", "/tournament/$uuid/start", admin)

        val arena = max.arenas.poll(10, TimeUnit.SECONDS)!!
        assertEquals(0, arena.activePlayer)
        // The client keeps the pending request under its competitor uuid.
        val request = max.appState.pendingMoveRequests.getValue(max.appState.competitorUuid)
        // Answers with a move that does nothing, after which the turn passes to nia.
        max.client.respondWithMove(request, MoveResponseApi(request.requestUuid, 0, emptyList(), 0, null, 0, null))

        assertEquals(1, nia.arenas.poll(10, TimeUnit.SECONDS)!!.activePlayer)
        assertTrue(max.client.getAllTournaments().any { it.uuid == uuid })
    }
}
