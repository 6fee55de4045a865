package com.solvirio.robotwars.mechanic.impl

/**
 * For a given element x, create pairs with every element of the sequence.
 */
internal class PairsWithEach<T>(private val xs: Sequence<T>) : (T) -> Sequence<Pair<T, T>> {
    override fun invoke(x: T): Sequence<Pair<T, T>> {
        // Lazy; for xs = [a, b, c] and x = a it yields (a, a), (a, b), (a, c).
        return xs.map(PairWithX(x))
    }
}
