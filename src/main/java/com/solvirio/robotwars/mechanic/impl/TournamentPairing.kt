package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import com.solvirio.robotwars.mechanic.tournament.Competitor

/**
 * Take all Competitors of a Tournament and group them by the configured pairing size.
 */
internal class TournamentPairing(private val gameConfig: GameConfigApi) : (Set<Competitor>) -> Set<List<Competitor>> {
    override fun invoke(it: Set<Competitor>): Set<List<Competitor>> {
        // Only pairing sizes 2 and 3 are handled; any other configured size throws
        // NotImplementedError.
        return when(gameConfig.pairingSize) {
            2 -> RobotWars.pairGenerator(it)
            3 -> RobotWars.allInOneGroup(it)
            else -> throw NotImplementedError("Pairing sizes other than 2 are not allowed yet")
        }
    }
}
