/*
 * Holds the settings used to build arenas and robots: board bounds, terrain and effect chances,
 * robot starting and maximum values, per-round energy refill and an optional random seed.
 */
package com.solvirio.robotwars.mechanic.tournament

import com.solvirio.robotwars.mechanic.bout.Bounds

class TournamentParameters(
    val bounds: Bounds,
    energyRefillPerRound: Int,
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
    seed: Long?
) {
    val energyRefill: Int = energyRefillPerRound
    val randomSeed: Long? = seed
}
