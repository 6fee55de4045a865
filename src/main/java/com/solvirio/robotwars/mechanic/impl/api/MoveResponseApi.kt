/*
 * Converts an API move response back into a domain move. Each listed direction and any shoot or
 * ram direction is mapped to the domain type, and all other fields are copied as they are.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Move

public data class MoveResponseApi(val requestId: String, val player: Int,
                                  val directions: List<DirectionApi>, val loadShield: Int,
                                  val shootDirection: DirectionApi?,
                                  val shootEnergy: Int, val ramDirection: DirectionApi?) {
    companion object Converter {
        fun toMove(move: MoveResponseApi): Move {
            // The mapping keeps the directions in their listed order.
            val directions = move.directions.map { DirectionApi.toDirection(it) }
            // A null shoot or ram direction stays null; only present values are converted.
            val shootDirection = move.shootDirection?.let { DirectionApi.toDirection(it) }
            val ramDirection = move.ramDirection?.let { DirectionApi.toDirection(it) }

            return Move(move.requestId, move.player, directions, move.loadShield, shootDirection, move.shootEnergy, ramDirection)
        }
    }
}
