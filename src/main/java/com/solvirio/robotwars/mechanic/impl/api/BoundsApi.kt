/*
 * Copies a Bounds into row and column counts, renaming nRows and nCols to rows and cols.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Bounds

data class BoundsApi(val rows: Int, val cols: Int) {
    companion object Converter {
        fun fromBounds(bounds: Bounds): BoundsApi {
            return BoundsApi(bounds.nRows, bounds.nCols)
        }
    }
}
