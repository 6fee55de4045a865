/*
 * Mirrors a domain position as a row and a column, with a text form such as (2,5) for row 2,
 * column 5.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Position

public data class PositionApi(val row: Int, val col: Int) {
    fun asString(): String = "($row,$col)"

    companion object Converter {
        fun fromPosition(pos: Position) : PositionApi =  PositionApi(pos.row, pos.col)
    }
}
