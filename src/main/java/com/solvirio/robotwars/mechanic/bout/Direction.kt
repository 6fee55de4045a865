package com.solvirio.robotwars.mechanic.bout

/**
 * N points to the row above (row - 1), W to the column on the left.
 */
enum class Direction(val dRow: Int, val dCol: Int) {
    N(-1, 0),
    E(0, 1),
    S(1, 0),
    W(0, -1)
}
