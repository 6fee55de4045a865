package com.solvirio.robotwars.mechanic.bout

/**
 * One value for every position of the arena; values are replaced, never added or removed.
 */
class Grid<T>(val grid: MutableMap<Position, T>) {
    operator fun get(position: Position): T = grid.getValue(position)
    operator fun set(position: Position, value: T) {
        grid[position] = value
    }
}
