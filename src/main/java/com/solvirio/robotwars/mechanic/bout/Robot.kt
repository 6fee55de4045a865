package com.solvirio.robotwars.mechanic.bout

/**
 * player is the index of its competitor in the bout.
 */
class Robot(
    val player: Int,
    var position: Position,
    var energy: Int,
    val maxEnergy: Int,
    var health: Int,
    var shield: Int,
    val maxShield: Int
) {
    val isAlive: Boolean get() = health > 0

    /**
     * The shield absorbs the damage first, the rest goes to health.
     */
    fun hit(damage: Int) {
        val absorbed = minOf(shield, damage)
        shield -= absorbed
        health -= damage - absorbed
    }
}
