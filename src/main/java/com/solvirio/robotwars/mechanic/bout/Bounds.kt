/*
 * Describes the rectangle of arena cells: counts rows and columns, lists every position row by row
 * with columns ascending, and tests membership.
 */
package com.solvirio.robotwars.mechanic.bout

/**
 * Columns run through xRange, rows through yRange.
 */
data class Bounds(val xRange: IntRange, val yRange: IntRange) {
    val nRows: Int get() = yRange.count()
    val nCols: Int get() = xRange.count()

    val positions: List<Position> get() = yRange.flatMap { row -> xRange.map { col -> Position(row, col) } }

    operator fun contains(position: Position) = position.row in yRange && position.col in xRange
}
