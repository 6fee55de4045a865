/*
 * Carries one player's answer to a move request: steps, shield load, shot and ram.
 */
package com.solvirio.robotwars.mechanic.bout

data class Move(
    val requestId: String,
    val player: Int,
    val directions: List<Direction>,
    val shield: Int,
    val shootDirection: Direction?,
    val shootEnergy: Int,
    val ramDirection: Direction?
)
