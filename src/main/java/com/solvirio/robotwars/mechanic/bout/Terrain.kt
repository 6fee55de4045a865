package com.solvirio.robotwars.mechanic.bout

/**
 * Entering a cell costs its movementCost in energy; a shot stops at a cell whose attackPossible is
 * false, so a robot standing on ROCK can be neither shot nor rammed.
 */
enum class Terrain(val movementCost: Int, val attackPossible: Boolean) {
    GREEN(1, true),
    WATER(2, true),
    ROCK(3, false)
}
