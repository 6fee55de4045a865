/*
 * Builds a plain snapshot of a Bout, turning its UUID into text. Competitors, the winner, the
 * arena, the parameters and the state each go through their own converter.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Bout

data class BoutApi(
    val uuid: String,
    val competitors: List<CompetitorApi>,
    val winner: CompetitorApi?,
    val arena: ArenaApi?,
    val tournamentParameters: TournamentParametersApi,
    val state: BoutStateApi
){
    companion object Converter {
        fun fromBout(bout: Bout): BoutApi {
            val uuid = bout.uuid.toString()
            val competitors = bout.competitors.map { CompetitorApi.fromCompetitor(it) }.toList()
            val winner = bout.winner?.let { CompetitorApi.fromCompetitor(it) }
            // The arena stays null whenever arenaOrNull is null.
            val arena = bout.arenaOrNull?.let { ArenaApi.fromArena(bout.arena) }
            val tournamentParameters = TournamentParametersApi.fromTournamentParameters(bout.parameters)
            // Matched by name, so any bout state with no BoutStateApi constant of the same name
            // throws IllegalArgumentException.
            val state = BoutStateApi.valueOf(bout.state.name)

            return BoutApi(uuid, competitors, winner, arena, tournamentParameters, state)
        }
    }
}
