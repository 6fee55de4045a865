package com.solvirio.robotwars.mechanic.impl

/**
 * Pair every element y with given x.
 */
internal class PairWithX<T>(private val x: T) : (T) -> Pair<T, T> {
    /**
     * x always comes first: PairWithX(a)(b) gives (a, b).
     */
    override fun invoke(y: T): Pair<T, T> = Pair(x, y)
}
