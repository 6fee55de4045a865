package com.solvirio.robotwars.mechanic.impl

/**
 * Keeps only pairs whose two elements differ.
 */
internal object DistinctPairFilter : (Pair<Any, Any>) -> Boolean {
    override fun invoke(pair: Pair<Any, Any>): Boolean {
        val (x: Any, y: Any) = pair
        // Compared with equals: (a, a) is dropped, while both (a, b) and (b, a) are kept.
        return x != y
    }
}
