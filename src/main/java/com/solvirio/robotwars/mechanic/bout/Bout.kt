package com.solvirio.robotwars.mechanic.bout

import com.solvirio.robotwars.mechanic.AsyncFactory
import com.solvirio.robotwars.mechanic.tournament.Competitor
import com.solvirio.robotwars.mechanic.tournament.TournamentParameters
import java.util.UUID

/**
 * One game between competitors; the robot of competitors[i] is player i. Every change is handed
 * to onChange.
 */
class Bout(
    private val async: AsyncFactory,
    val competitors: List<Competitor>,
    val parameters: TournamentParameters,
    private val onChange: (Bout) -> Unit
) {
    enum class State { REGISTERED, STARTED, FINISHED }

    val uuid: UUID = UUID.randomUUID()

    @Volatile
    var state: State = State.REGISTERED
        private set

    @Volatile
    var winner: Competitor? = null
        private set

    @Volatile
    var arenaOrNull: Arena? = null
        private set

    val arena: Arena get() = checkNotNull(arenaOrNull) { "bout $uuid has not started yet" }

    private var pendingRequest: String? = null
    private val killedBeforeStart = mutableSetOf<Int>()

    fun start() {
        val request = synchronized(this) {
            if (state != State.REGISTERED) return
            val arena = Arena.create(parameters, competitors.size)
            killedBeforeStart.forEach { arena.robots[it].health = 0 }
            arenaOrNull = arena
            state = State.STARTED
            arena.activePlayer = -1
            nextPlayer()
        }
        changed(request)
    }

    /**
     * Applied only while STARTED, for the pending request and the active player; otherwise ignored.
     */
    fun receiveMoveResponse(move: Move) {
        val request = synchronized(this) {
            if (state != State.STARTED || move.requestId != pendingRequest || move.player != arena.activePlayer) return
            arena.apply(move)
            nextPlayer()
        }
        changed(request)
    }

    /**
     * Returns whether the robot of that competitor was alive before.
     */
    fun kill(competitorUuid: String): Boolean {
        val player = competitors.indexOfFirst { it.uuid.toString() == competitorUuid }
        if (player < 0) return false
        val request = synchronized(this) {
            when (state) {
                State.FINISHED -> return false
                State.REGISTERED -> return killedBeforeStart.add(player)
                State.STARTED -> {
                    val robot = arena.robots[player]
                    if (!robot.isAlive) return false
                    robot.health = 0
                    if (player == arena.activePlayer) nextPlayer() else {
                        finishIfDecided()
                        null
                    }
                }
            }
        }
        changed(request)
        return true
    }

    /**
     * Hands the turn to the next living robot and asks it for a move; passing the last player ends
     * a round. Returns null when the bout is over.
     */
    private fun nextPlayer(): MoveRequest? {
        val arena = arena
        if (finishIfDecided()) return null
        var next = arena.robots.firstOrNull { it.player > arena.activePlayer && it.isAlive }
        if (next == null) {
            if (arena.activePlayer >= 0) arena.endRound(parameters.energyRefill)
            if (finishIfDecided()) return null
            next = arena.livingRobots.first()
        }
        arena.activePlayer = next.player
        val request = MoveRequest(
            UUID.randomUUID().toString(),
            uuid.toString(),
            arena,
            competitors.mapIndexed { i, competitor -> i to competitor }.toMap()
        )
        pendingRequest = request.requestUuid
        return request
    }

    private fun finishIfDecided(): Boolean {
        val living = arena.livingRobots
        if (living.size > 1) return false
        winner = living.firstOrNull()?.let { competitors[it.player] }
        pendingRequest = null
        state = State.FINISHED
        return true
    }

    /**
     * The move request goes out off the calling thread, after the change is announced.
     */
    private fun changed(request: MoveRequest?) {
        onChange(this)
        if (request != null) {
            val competitor = competitors[request.arena.activePlayer]
            async.later { competitor.comm.nextMove(request) }
                .subscribe(AsyncFactory.noBackpressureSubscriber<Unit, Throwable>({ }, { }, { }))
        }
    }
}
