/*
 * Copies a CompetitorStatistics entry's uuid, name and win count into a flat data class.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.tournament.CompetitorStatistics

data class CompetitorStatisticsApi(
   val uuid : String,
   val name : String,
   val wins : Int
) {
    companion object {
       /**
        * No value is derived or checked, and each field is passed through unchanged.
        */
       fun fromCompetitorStatistics(stats : CompetitorStatistics) : CompetitorStatisticsApi {
          return CompetitorStatisticsApi (
             stats.uuid,
             stats.name,
             stats.wins
          )
       }
    }
}
