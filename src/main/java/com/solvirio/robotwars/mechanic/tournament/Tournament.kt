/*
 * Collects competitors while open. On start it turns the pairing result into bouts and runs them
 * one at a time. Each bout reports back through boutChanged, which notifies the listener and, when
 * that bout is finished, starts the next one. Once no unfinished bout remains, the tournament
 * finishes and completes its publisher.
 */
package com.solvirio.robotwars.mechanic.tournament

import com.solvirio.robotwars.mechanic.AsyncFactory
import com.solvirio.robotwars.mechanic.bout.Bout
import java.util.UUID
import java.util.concurrent.Flow

/**
 * Takes competitors while OPEN; start() pairs them and runs the bouts one after another.
 */
class Tournament(
    private val async: AsyncFactory,
    val name: String,
    val parameters: TournamentParameters,
    private val listener: TournamentChangeListener,
    private val pairing: (Set<Competitor>) -> Set<List<Competitor>>
) {
    enum class State { OPEN, STARTED, FINISHED }

    val uuid: UUID = UUID.randomUUID()

    @Volatile
    var state: State = State.OPEN
        private set

    /**
     * Keeps insertion order for allCompetitors; Competitor has identity equality, so only the same
     * instance is ignored twice.
     */
    private val competitors = LinkedHashSet<Competitor>()
    private val bouts = mutableListOf<Bout>()
    private val changes = async.subject<Tournament>()

    val isOpen: Boolean get() = state == State.OPEN
    /**
     * Returns copies so callers can iterate without holding the lock.
     */
    val allCompetitors: List<Competitor> get() = synchronized(this) { competitors.toList() }
    val allBouts: List<Bout> get() = synchronized(this) { bouts.toList() }

    val statistics: TournamentStatistics
        get() {
            val bouts = allBouts
            return TournamentStatistics(allCompetitors.map { competitor ->
                CompetitorStatistics(competitor.uuid.toString(), competitor.name, bouts.count { it.winner?.uuid == competitor.uuid })
            })
        }

    /**
     * Emits this tournament on each change and completes when it finishes.
     */
    fun observe(): Flow.Publisher<Tournament> = changes

    fun addCompetitor(competitor: Competitor) {
        synchronized(this) {
            if (!isOpen) return
            competitors.add(competitor)
        }
        // Notifies outside the lock, so listener callbacks never run while it is held.
        changed()
    }

    fun start() {
        synchronized(this) {
            if (!isOpen) return
            state = State.STARTED
            // Each returned list becomes one bout, and the set's iteration order decides the
            // running order.
            pairing(competitors.toSet()).forEach { bouts.add(Bout(async, it, parameters, ::boutChanged)) }
        }
        changed()
        startNextBout()
    }

    fun finish() {
        synchronized(this) {
            // Makes finish run once, so onComplete is never called twice.
            if (state == State.FINISHED) return
            state = State.FINISHED
        }
        changed()
        synchronized(changes) { changes.onComplete() }
    }

    private fun startNextBout() {
        val next = synchronized(this) {
            // Stops the chain after finish(), even if bouts remain.
            if (state != State.STARTED) return
            bouts.firstOrNull { it.state != Bout.State.FINISHED }
        }
        // An empty pairing makes start() finish immediately.
        if (next == null) finish() else next.start()
    }

    private fun boutChanged(bout: Bout) {
        listener.notifyBoutChanged(bout)
        if (bout.state == Bout.State.FINISHED) {
            changed()
            startNextBout()
        }
    }

    private fun changed() {
        listener.notifyTournamentChanged(this)
        synchronized(changes) { changes.onNext(this) }
    }
}
