/*
 * Runs the admin RobotWarsClient against TestServer with a GuiListener stub. The stub always
 * supplies the admin credentials and records which screens the client asks for. The main test
 * walks through startup, management of tournaments, competitors and spectators, and a GUI refresh.
 * The other tests check how a refused login is handled and that login follows appState.serverUrl.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import com.solvirio.robotwars.mechanic.impl.TestServer
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStateApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdminClientTest {
    /**
     * JUnit builds a new instance per test, so each test has its own AppState and client, and the
     * third test's change of serverUrl stays local.
     */
    private val appState = AppState().apply { serverUrl = TestServer.start().url }
    private val client = RobotWarsClient(ClientConfigApi("", "Admin", "http://localhost:1/admin"), appState)
    private val shown = mutableListOf<String>()

    init {
        client.setGuiListener(object : GuiListener {
            override fun showMainMenu() {
                shown += "main menu"
            }
            override fun getLoginCredentials() = Credentials("admin", "admin")
            override fun refresh() {
                shown += "refresh"
            }
        })
    }

    @Test
    fun `the admin logs in at startup and manages tournaments, competitors and spectators`() {
        client.startup()
        assertTrue(appState.token.startsWith("Bearer "))
        // Startup shows the main menu once and nothing else; the credentials prompt is not
        // recorded.
        assertEquals(listOf("main menu"), shown)
        val kim = TestServer.player("kim")
        // These competitors belong to kim, not to the admin client.
        val bots = List(2) { TestServer.call("POST", "/competitor", kim, ClientConfigApi("", "kim$it", "http://localhost:1")).body() }

        client.createTournament(TestServer.config("adminOpen"))
        // Created with two competitors, this tournament is expected to be STARTED right away,
        // unlike the empty one.
        client.createTournament(TestServer.config("adminStarted", bots))
        val created = client.getAllTournaments().associateBy { it.name }
        assertEquals(TournamentStateApi.OPEN, created.getValue("adminOpen").state)
        assertEquals(TournamentStateApi.STARTED, created.getValue("adminStarted").state)

        val open = created.getValue("adminOpen").uuid
        bots.forEach { TestServer.call("GET", "/tournament/$open/signup/$it", kim) }
        client.startTournament(open)
        assertEquals(TournamentStateApi.STARTED, client.getAllTournaments().first { it.uuid == open }.state)
        // Both signed-up bots appear in the statistics, kim0 before kim1.
        assertEquals(listOf("kim0", "kim1"), client.getTournamentStatistics(open).stats.map { it.name })
        client.deleteTournament(open)
        assertFalse(client.getAllTournaments().any { it.uuid == open })

        // The admin sees competitors owned by other users.
        assertTrue(client.getAllCompetitors().map { it.uuid }.containsAll(bots))
        client.deleteCompetitor(bots[0])
        assertFalse(client.getAllCompetitors().any { it.uuid == bots[0] })

        client.registerSpectator()
        // registerSpectator stores the new spectator's uuid in appState.clientUuid.
        assertTrue(client.getAllSpectators().any { it.uuid == appState.clientUuid })
        client.deleteSpectator(appState.clientUuid)
        assertFalse(client.getAllSpectators().any { it.uuid == appState.clientUuid })

        client.notifyGui()
        assertEquals("refresh", shown.last())
    }

    @Test
    fun `a wrong password leaves the admin without a token instead of throwing`() {
        // A refused login must not throw, and the token it leaves lacks the Bearer prefix.
        client.login(Credentials("admin", "wrong"))
        assertFalse(appState.token.startsWith("Bearer "))
        client.login(Credentials("admin", "admin"))
        assertTrue(appState.token.startsWith("Bearer "))
    }

    @Test
    fun `login goes to the configured server`() {
        val other = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Echoes the request path as the body, so the stored token shows which path the client
        // called.
        other.createContext("/") { exchange ->
            val path = exchange.requestURI.path.toByteArray()
            exchange.sendResponseHeaders(200, path.size.toLong())
            exchange.responseBody.write(path)
            exchange.close()
        }
        other.start()
        appState.serverUrl = "http://localhost:${other.address.port}"
        client.login(Credentials("admin", "admin"))
        other.stop(0)
        // The client stored the raw body as its token, which shows the request went to /login on
        // appState.serverUrl as set at call time.
        assertEquals("/login", appState.token)
    }
}
