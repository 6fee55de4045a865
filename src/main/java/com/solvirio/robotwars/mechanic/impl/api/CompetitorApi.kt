/*
 * Builds a two-field data view of a Competitor that keeps its name and turns its uuid into a
 * string.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.tournament.Competitor

data class CompetitorApi (
   val uuid : String,
   val name : String
) {
   companion object Converter {
      fun fromCompetitor(competitor : Competitor) : CompetitorApi {
         return CompetitorApi(competitor.uuid.toString(), competitor.name)
      }
   }
}
