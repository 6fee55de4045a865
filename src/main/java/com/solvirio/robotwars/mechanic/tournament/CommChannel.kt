package com.solvirio.robotwars.mechanic.tournament

import com.solvirio.robotwars.mechanic.bout.MoveRequest

/**
 * How the game mechanic reaches a competitor; the move comes back through Bout.receiveMoveResponse.
 */
interface CommChannel {
    fun nextMove(request: MoveRequest)
}
