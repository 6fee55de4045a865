/*
 * Tests that a tournament runs its bouts one at a time, counts wins, reports bout changes to its
 * listener and completes its observable stream, and that finishing an open tournament stops a
 * later start. The shared listener keeps every changed bout for the first test to check.
 */
package com.solvirio.robotwars.mechanic.tournament

import com.solvirio.robotwars.mechanic.AsyncFactory
import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.bout.competitor
import com.solvirio.robotwars.mechanic.bout.parameters
import com.solvirio.robotwars.mechanic.impl.RxAsyncFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TournamentTest {

    private val changedBouts = mutableListOf<Bout>()
    private val listener = object : TournamentChangeListener {
        override fun notifyTournamentChanged(tournament: Tournament) {}
        override fun notifyBoutChanged(bout: Bout) {
            changedBouts += bout
        }
    }

    @Test
    fun `bouts run one after another and the winners are counted until the tournament finishes`() {
        val (a, b) = listOf(competitor("a"), competitor("b"))
        // The pairing lambda turns the competitor list into two bouts, first against last and the
        // reverse, so two competitors give exactly two bouts.
        val tournament = Tournament(RxAsyncFactory, "t", parameters(), listener) { setOf(listOf(it.first(), it.last()), listOf(it.last(), it.first())) }
        val completed = CountDownLatch(1)
        // The second callback releases the latch, which is awaited once the tournament finishes.
        tournament.observe().subscribe(AsyncFactory.noBackpressureSubscriber<Tournament, Throwable>({ }, { completed.countDown() }, { }))

        tournament.addCompetitor(a)
        tournament.addCompetitor(b)
        assertEquals(Tournament.State.OPEN, tournament.state)
        tournament.start()
        // Added after start, so it must not appear among the competitors.
        tournament.addCompetitor(competitor("late"))

        assertEquals(Tournament.State.STARTED, tournament.state)
        assertEquals(listOf(a, b), tournament.allCompetitors)
        val (first, second) = tournament.allBouts
        assertEquals(Bout.State.STARTED, first.state)
        // Only the first bout runs; the second waits until it ends.
        assertEquals(Bout.State.REGISTERED, second.state)

        // Killing b ends the first bout, which starts the second.
        first.kill(b.uuid.toString())
        assertEquals(Bout.State.STARTED, second.state)
        second.kill(b.uuid.toString())

        assertEquals(Tournament.State.FINISHED, tournament.state)
        assertTrue(completed.await(5, TimeUnit.SECONDS))
        // b is killed in both bouts, so a has 2 wins and b has 0.
        assertEquals(listOf(2, 0), tournament.statistics.aggregatedStats.map { it.wins })
        assertTrue(changedBouts.containsAll(listOf(first, second)))
    }

    @Test
    fun `finish ends an open tournament without bouts`() {
        // The pairing throws if called, so passing shows no bouts were paired.
        val tournament = Tournament(RxAsyncFactory, "t", parameters(), listener) { error("no pairing") }
        tournament.finish()
        // Start after finish must leave the state FINISHED.
        tournament.start()
        assertEquals(Tournament.State.FINISHED, tournament.state)
        assertTrue(tournament.allBouts.isEmpty())
    }
}
