package com.solvirio.robotwars.mechanic.bout

import com.solvirio.robotwars.mechanic.tournament.Competitor

/**
 * Asks the competitor of arena.activePlayer for its move; the answer must carry requestUuid.
 */
data class MoveRequest(
    val requestUuid: String,
    val boutUuid: String,
    val arena: Arena,
    val playerCompetitorMap: Map<Int, Competitor>
)
