/*
 * A cell coordinate; adding a Direction yields the neighbouring cell, possibly outside the bounds.
 */
package com.solvirio.robotwars.mechanic.bout

data class Position(val row: Int, val col: Int) {
    operator fun plus(direction: Direction) = Position(row + direction.dRow, col + direction.dCol)
}
