/*
 * Checks the HTTP routes end to end against TestServer: users, competitors, spectators,
 * tournaments, and a full tournament played by ShootingCompetitors. Each test signs up or logs in
 * its own users through the TestServer helpers. It then inspects only status codes and response
 * bodies. TestServer starts a single server for all tests, so each test uses user names of its
 * own. Otherwise the 201 expected for "ann" would turn into 409.
 */
package com.solvirio.robotwars.mechanic.impl

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.impl.TestServer.call
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStatisticsApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerTest {
    private val admin = TestServer.start().login("admin", "admin")

    /**
     * Fetches a tournament and parses it into TournamentApi to read its state and bouts.
     */
    private fun tournament(uuid: String): TournamentApi = Gson().fromJson(call("GET", "/tournament/$uuid", admin).body(), TournamentApi::class.java)

    /**
     * Posts a registration with an empty uuid and returns the response body, which the tests then
     * use as the new uuid.
     */
    private fun register(token: String, kind: String, name: String, url: String = "http://localhost:1") =
        call("POST", "/$kind", token, mapOf("uuid" to "", "name" to name, "url" to url)).body()

    @Test
    fun `signup, login and the user routes`() {
        // A second signup under the same name gives 409 whatever the password, and a login with
        // the wrong password gives 401.
        assertEquals(201, call("POST", "/signup", body = mapOf("username" to "ann", "password" to "pw")).statusCode())
        assertEquals(409, call("POST", "/signup", body = mapOf("username" to "ann", "password" to "other")).statusCode())
        assertEquals(401, call("POST", "/login", body = mapOf("username" to "ann", "password" to "other")).statusCode())
        val ann = TestServer.login("ann", "pw")
        assertTrue(ann.startsWith("Bearer ") && admin.startsWith("Bearer "))
        assertEquals(401, call("GET", "/user").statusCode(), "no token")

        // ann is not admin, so listing users is refused even with a valid token.
        assertEquals(401, call("GET", "/user", ann).statusCode())
        assertTrue(call("GET", "/user", admin).body().contains("\"ann\""))

        val ben = TestServer.player("ben")
        // ann may not delete ben's account, but ben may delete his own by name. DELETE /user
        // without a name removes the caller, here ann.
        assertEquals(401, call("DELETE", "/user/ben", ann).statusCode())
        assertEquals(200, call("DELETE", "/user/ben", ben).statusCode())
        assertEquals(200, call("DELETE", "/user", ann).statusCode())
        assertEquals(false, call("GET", "/user", admin).body().contains("\"ann\""))

        // The server runs in this JVM, so changing the default time zone affects how the new token
        // is issued and checked. The finally block restores the zone for later tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            assertEquals(200, call("GET", "/user", TestServer.login("admin", "admin")).statusCode(), "token issued west of UTC")
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun `competitor routes`() {
        val cid = TestServer.player("cid")
        val uuid = register(cid, "competitor", "cidBot")
        assertTrue(call("GET", "/competitor", cid).body().contains(uuid))
        assertTrue(call("GET", "/competitor/$uuid", cid).body().contains("cidBot"))
        assertEquals(404, call("GET", "/competitor/unknown", cid).statusCode())
        // dan's list must not contain cid's competitor.
        assertEquals(false, call("GET", "/competitor", TestServer.player("dan")).body().contains(uuid), "others' competitors stay hidden")

        // Giving up bouts is allowed for admin and refused for the competitor's owner. An unknown
        // bout id on a known competitor still answers 200, while an unknown competitor answers
        // 404.
        assertEquals(401, call("GET", "/competitor/$uuid/giveUpAllBouts", cid).statusCode())
        assertEquals(200, call("GET", "/competitor/$uuid/giveUpAllBouts", admin).statusCode())
        assertEquals(200, call("GET", "/competitor/$uuid/giveUpBout/unknown", admin).statusCode())
        assertEquals(404, call("GET", "/competitor/unknown/giveUpBout/unknown", admin).statusCode())

        assertEquals(200, call("DELETE", "/competitor/$uuid", cid).statusCode())
        assertEquals(404, call("DELETE", "/competitor/$uuid", cid).statusCode())
    }

    @Test
    fun `spectator routes`() {
        val eve = TestServer.player("eve")
        val uuid = register(eve, "spectator", "eveView")
        assertTrue(call("GET", "/spectator", eve).body().contains(uuid))
        assertTrue(call("GET", "/spectator/$uuid", eve).body().contains("eveView"))
        assertEquals(404, call("GET", "/spectator/unknown", eve).statusCode())
        // The body is a JSON list. A known spectator accepts it with 200 and an unknown one gets
        // 404.
        assertEquals(200, call("POST", "/spectator/$uuid/showingInterestIn", eve, listOf("x")).statusCode())
        assertEquals(404, call("POST", "/spectator/unknown/showingInterestIn", eve, listOf("x")).statusCode())
        assertEquals(200, call("DELETE", "/spectator/$uuid", eve).statusCode())
        assertEquals(404, call("GET", "/spectator/$uuid", eve).statusCode())
    }

    @Test
    fun `tournament routes`() {
        val fay = TestServer.player("fay")
        // An empty match name fails validation with 400, and the message comes back in the body.
        val invalid = call("POST", "/tournament", admin, TestServer.config(""))
        assertEquals(400, invalid.statusCode())
        assertTrue(invalid.body().contains("Match name not set"))

        val uuid = call("POST", "/tournament", admin, TestServer.config("open")).body()
        assertTrue(call("GET", "/tournament", fay).body().contains(uuid))
        assertEquals("OPEN", tournament(uuid).state.name)
        assertEquals(404, call("GET", "/tournament/unknown", fay).statusCode())
        // Starting with no one signed up is refused with 400.
        assertEquals(400, call("GET", "/tournament/$uuid/start", admin).statusCode(), "fewer than two competitors")

        val bots = List(3) { register(fay, "competitor", "fay$it") }
        bots.forEach { assertEquals(200, call("GET", "/tournament/$uuid/signup/$it", fay).statusCode()) }
        assertEquals(400, call("GET", "/tournament/$uuid/signup/${bots[0]}", fay).statusCode(), "already signed up")
        assertEquals(404, call("GET", "/tournament/$uuid/signup/unknown", fay).statusCode())
        assertEquals(200, call("GET", "/tournament/$uuid/start", admin).statusCode())
        // Three competitors with pairing size 2 give 3 x 2 = 6 ordered pairs, one bout for each.
        assertEquals(6, tournament(uuid).bouts!!.size, "pairing size 2: every ordered pair")
        assertEquals(400, call("GET", "/tournament/$uuid/start", admin).statusCode(), "not open anymore")
        assertTrue(call("GET", "/tournament/$uuid/stats", fay).body().contains("fay2"))

        // The same three bots, already playing in the first tournament, join a second one. Pairing
        // size 3 puts all three into a single bout.
        val triple = call("POST", "/tournament?createAndStart", admin, TestServer.config("triple", bots, pairingSize = 3)).body()
        assertEquals("STARTED", tournament(triple).state.name)
        assertEquals(listOf(3), tournament(triple).bouts!!.map { it.competitors.size })

        // Only admin may delete a tournament, and afterwards its stats answer 404.
        assertEquals(401, call("DELETE", "/tournament/$uuid", fay).statusCode())
        assertEquals(200, call("DELETE", "/tournament/$uuid", admin).statusCode())
        assertEquals(404, call("GET", "/tournament/$uuid/stats", admin).statusCode())
        // A move response for an unknown bout id is answered with 404.
        assertEquals(404, call("POST", "/bout/unknown/moveResponse", fay, mapOf("requestId" to "r", "player" to 0, "directions" to emptyList<String>(), "loadShield" to 0, "shootEnergy" to 0)).statusCode())
    }

    @Test
    fun `a tournament is played over HTTP, pushed to spectators, and its winners counted`() {
        val gus = TestServer.player("gus")
        val pushes = LinkedBlockingQueue<String>()
        // Port 0 picks a free port. The handler records each pushed path and answers 200 with no
        // body (length -1).
        val spectator = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { pushes.add(it.requestURI.path); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        // The spectator is registered under a /push base url, and the assertions below expect
        // notifyClient, notifyTournament and notifyBout paths under it.
        register(admin, "spectator", "adminView", "http://localhost:${spectator.address.port}/push")
        val bots = ShootingCompetitors(gus)
        // Both competitors share the ShootingCompetitors url, so the same handler answers for
        // either.
        val competitors = List(2) { register(gus, "competitor", "gus$it", bots.url) }

        val uuid = call("POST", "/tournament?createAndStart", admin, TestServer.config("played", competitors)).body()
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to 20 seconds. If the tournament has not finished by then, the
        // assertions after the loop fail.
        while (tournament(uuid).state.name != "FINISHED" && System.currentTimeMillis() < deadline) Thread.sleep(100)

        val played = tournament(uuid)
        assertEquals("FINISHED", played.state.name)
        assertTrue(played.bouts!!.all { it.state.name == "FINISHED" && it.winner != null })
        val stats = Gson().fromJson(call("GET", "/tournament/$uuid/stats", gus).body(), TournamentStatisticsApi::class.java)
        // Each competitor's wins are expanded into that many copies of its uuid. For example,
        // winners [a, b] must match stats a:1 and b:1, so every bout is credited once, to its
        // winner.
        assertEquals(played.bouts!!.map { it.winner!!.uuid }.sorted(), stats.stats.flatMap { s -> List(s.wins) { s.uuid } }.sorted())
        assertTrue(bots.requests.isNotEmpty())
        assertTrue(pushes.containsAll(listOf("/push/notifyClient", "/push/notifyTournament", "/push/notifyBout")))
        // Stops both helper servers so their ports are released.
        bots.stop()
        spectator.stop(0)
    }
}
