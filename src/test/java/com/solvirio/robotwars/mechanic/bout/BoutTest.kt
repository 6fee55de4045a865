/*
 * Drives a Bout of three competitors through turn handling and killing, without any network. Each
 * competitor's CommChannel is a RecordingComm that queues the move requests the bout sends. The
 * tests answer those requests by calling receiveMoveResponse with Moves that do nothing. The
 * changes list collects the bout's state at each change callback, so the last reported state can
 * be checked.
 */
package com.solvirio.robotwars.mechanic.bout

import com.solvirio.robotwars.mechanic.impl.RxAsyncFactory
import com.solvirio.robotwars.mechanic.tournament.CommChannel
import com.solvirio.robotwars.mechanic.tournament.Competitor
import com.solvirio.robotwars.mechanic.tournament.TournamentParameters
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Keeps every move request the bout sends. */
class RecordingComm : CommChannel {
    val requests = LinkedBlockingQueue<MoveRequest>()
    override fun nextMove(request: MoveRequest) {
        requests.add(request)
    }

    /**
     * Waiting up to 5 seconds keeps the tests independent of whether the bout sends requests on
     * the calling thread. A missing request fails with a clear AssertionError instead of null.
     */
    fun next(): MoveRequest = requests.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no move request")
}

/**
 * A 5x5 board with zero terrain and effect chances, health 10, starting energy 5 of a maximum of
 * 10, no initial shield and seed 1.
 */
fun parameters(energyRefill: Int = 0) =
    TournamentParameters(Bounds(0 until 5, 0 until 5), energyRefill, 0.0, 0.0, 0.0, 0.0, 1, 10, 5, 10, 0, 5, 1L)

fun competitor(name: String, comm: CommChannel = RecordingComm()) = Competitor(UUID.randomUUID(), name, comm)

class BoutTest {

    private val comms = List(3) { RecordingComm() }
    private val competitors = comms.mapIndexed { i, comm -> competitor("c$i", comm) }
    private val changes = mutableListOf<Bout.State>()

    // The trailing lambda records the bout's state at each change notification.
    private fun bout(energyRefill: Int = 0) = Bout(RxAsyncFactory, competitors, parameters(energyRefill)) { changes += it.state }

    // Copies the request's id and, by default, its active player, so the move is accepted unless a
    // test overrides one of them.
    private fun idle(request: MoveRequest, player: Int = request.arena.activePlayer) =
        Move(request.requestUuid, player, emptyList(), 0, null, 0, null)

    @Test
    fun `a move counts only for the pending request and the active player, and turns go round with a refill`() {
        val bout = bout(energyRefill = 2)
        assertNull(bout.arenaOrNull)
        bout.start()
        assertEquals(Bout.State.STARTED, bout.state)
        val first = comms[0].next()
        assertEquals(0, bout.arena.activePlayer)
        assertEquals(bout.uuid.toString(), first.boutUuid)

        // A wrong requestId and a wrong player are both refused, which leaves player 0 to move.
        bout.receiveMoveResponse(idle(first).copy(requestId = "wrong"))
        bout.receiveMoveResponse(idle(first, player = 1))
        assertEquals(0, bout.arena.activePlayer, "both moves ignored")

        bout.receiveMoveResponse(idle(first))
        val second = comms[1].next()
        assertEquals(1, bout.arena.activePlayer)
        // Reuses the first request's id with the now-correct player 1. The move is refused because
        // the pending request is now second's.
        bout.receiveMoveResponse(idle(first, player = 1))
        assertEquals(1, bout.arena.activePlayer, "an old request id is ignored")

        bout.receiveMoveResponse(idle(second))
        bout.receiveMoveResponse(idle(comms[2].next()))
        // Player 0's next request only comes once the round has ended, so the refill is applied
        // before the energies are read.
        comms[0].next()
        assertEquals(listOf(7, 7, 7), bout.arena.robots.map { it.energy }, "5 plus the refill of 2 after the round")
    }

    @Test
    fun `kill skips the dead robot's turn and the last robot alive wins`() {
        val bout = bout()
        // A kill before the start counts, so player 2 never gets a turn.
        assertTrue(bout.kill(competitors[2].uuid.toString()), "killed before the start")
        bout.start()
        comms[0].next()

        // With competitor 2 already dead, killing 0 leaves 1 as the only robot alive, which ends
        // the bout at once.
        assertTrue(bout.kill(competitors[0].uuid.toString()))
        assertFalse(bout.kill(competitors[0].uuid.toString()), "already dead")
        assertEquals(Bout.State.FINISHED, bout.state)
        assertEquals(competitors[1], bout.winner)
        assertFalse(bout.kill(competitors[1].uuid.toString()), "the bout is over")
        assertEquals(Bout.State.FINISHED, changes.last())
        // Neither the survivor nor the competitor killed early ever received a request.
        assertTrue(comms[1].requests.isEmpty() && comms[2].requests.isEmpty())
    }

    @Test
    fun `killing the active robot hands the turn on with a fresh request`() {
        val bout = bout()
        bout.start()
        val first = comms[0].next()
        // Killing the robot whose request is pending passes the turn to player 1 with a new
        // request id.
        bout.kill(competitors[0].uuid.toString())

        val next = comms[1].next()
        assertEquals(Bout.State.STARTED, bout.state)
        assertNotEquals(first.requestUuid, next.requestUuid)
        bout.receiveMoveResponse(idle(first, player = 1))
        assertEquals(1, bout.arena.activePlayer, "the old request no longer counts")
    }
}
