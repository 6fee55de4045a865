/*
 * Wraps a tournament's aggregated statistics for the API, converting each competitor entry in
 * order, so an empty aggregate gives an empty stats list.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.tournament.TournamentStatistics

data class TournamentStatisticsApi(
  val stats: List<CompetitorStatisticsApi>
) {

    companion object{

      fun fromTournamentStatistics(stats: TournamentStatistics): TournamentStatisticsApi {

        return TournamentStatisticsApi(stats.aggregatedStats.map { CompetitorStatisticsApi.fromCompetitorStatistics(it) })
      }
    }
}
