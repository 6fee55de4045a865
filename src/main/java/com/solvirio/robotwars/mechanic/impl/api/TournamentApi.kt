/*
 * Builds a read-only API view of a tournament: the UUID becomes a string, and each competitor,
 * bout, parameter set and state is converted by its own converter.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.tournament.Tournament

data class TournamentApi(
  val uuid: String,
  val name: String,
  val competitors: List<CompetitorApi>,
  val bouts: List<BoutApi>?,
  val parameters: TournamentParametersApi,
  val state: TournamentStateApi
) {
  companion object Converter {

    /**
     * The state is matched by enum name, so valueOf throws IllegalArgumentException for any
     * tournament state whose name is not in TournamentStateApi.
     */
    fun fromTournament(tournament: Tournament) =
      TournamentApi(
        tournament.uuid.toString(),
        tournament.name,
        tournament.allCompetitors
          .map { CompetitorApi.fromCompetitor(it) }
          .toList(),
        tournament.allBouts
          .map { BoutApi.fromBout(it) }
          .toList(),
        TournamentParametersApi.fromTournamentParameters(tournament.parameters),
        TournamentStateApi.valueOf(tournament.state.name)
      )
  }
}
