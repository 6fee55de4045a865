/*
 * Copies a tournament's settings field by field into a flat API data class, and only the bounds go
 * through their own converter.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.tournament.TournamentParameters

data class TournamentParametersApi(
  val bounds: BoundsApi,
  val energyRefillPerRound: Int,
  val terrainWaterChance: Double,
  val terrainRockChance: Double,
  val effectBurnableChance: Double,
  val effectEnergyChance: Double,
  val effectEnergyMax: Int,
  val robotHealthInitial: Int,
  val robotEnergyInitial: Int,
  val robotEnergyMax: Int,
  val robotShieldInitial: Int,
  val robotShieldMax: Int,
  val randomSeed: Long?
) {
  companion object Converter {
    /**
     * Arguments are positional, so they must follow the constructor's declaration order.
     * Neighbouring fields of the same type (Int or Double) would take a swapped argument without a
     * compile error. energyRefill feeds energyRefillPerRound, and randomSeed passes through
     * unchanged, null included.
     */
    fun fromTournamentParameters(tournamentParameters: TournamentParameters) =
      TournamentParametersApi(
        BoundsApi.fromBounds(tournamentParameters.bounds),
        tournamentParameters.energyRefill,
        tournamentParameters.terrainWaterChance,
        tournamentParameters.terrainRockChance,
        tournamentParameters.effectBurnableChance,
        tournamentParameters.effectEnergyChance,
        tournamentParameters.effectEnergyMax,
        tournamentParameters.robotHealthInitial,
        tournamentParameters.robotEnergyInitial,
        tournamentParameters.robotEnergyMax,
        tournamentParameters.robotShieldInitial,
        tournamentParameters.robotShieldMax,
        tournamentParameters.randomSeed
      )
  }
}
