package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Move

public data class MoveResponseApi(val requestId: String, val player: Int,
                                  val directions: List<DirectionApi>, val loadShield: Int,
                                  val shootDirection: DirectionApi?,
                                  val shootEnergy: Int, val ramDirection: DirectionApi?) {
    companion object Converter {
        fun toMove(move: MoveResponseApi): Move {
            val requestId = move.requestId
            val player = move.player
            // Direction order is kept as given; an empty list stays empty.
            val directions = move.directions.map { DirectionApi.toDirection(it) }
            val shield = move.loadShield
            // A missing shoot or ram direction stays null rather than being converted.
            val shootDirection = move.shootDirection?.let { DirectionApi.toDirection(it) }
            val shootEnergy = move.shootEnergy
            val ramDirection = move.ramDirection?.let { DirectionApi.toDirection(it) }

            // Arguments are positional, so this order must match Move's constructor; loadShield
            // goes into its shield slot.
            return Move(requestId, player, directions, shield, shootDirection, shootEnergy, ramDirection)
        }
    }
}
