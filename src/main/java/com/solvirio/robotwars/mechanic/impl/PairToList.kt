/*
 * Turns a pair of competitors into a two-element list, keeping the pair's order.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.tournament.Competitor

internal object PairToList : (Pair<Competitor, Competitor>) -> List<Competitor> {
    override fun invoke(pair: Pair<Competitor, Competitor>): List<Competitor> {
        val (c1, c2) = pair
        return listOf(c1, c2)
    }
}
