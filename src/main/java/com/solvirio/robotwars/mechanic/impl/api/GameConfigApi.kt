/*
 * Holds the settings for one match, such as arena and pairing sizes, competitor ids, terrain and
 * effect chances and robot starting stats. The companion validator checks each field and returns
 * the failures as one comma-joined message. An empty result means that every check passed.
 */
package com.solvirio.robotwars.mechanic.impl.api

data class GameConfigApi(
    val matchName: String,
    val arenaSize: Int,
    val pairingSize: Int,
    val energyRefillPerRound: Int,

    val competitorUuids: List<String>,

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
    companion object Validator {
        /**
         * Collects every failing rule rather than stopping at the first one, so a caller sees all
         * problems together.
         */
        fun validate(config: GameConfigApi): String {
            val errors = mutableListOf<String>()

            if (config.matchName.isEmpty()) {
                errors += "Match name not set"
            }
            if (config.arenaSize < 4) {
                errors += "Arena size must be at least 4"
            }
            // Treats arenaSize as the side of a square arena. Size 10 gives 100 squares, enough
            // for 10 competitors, while 11 competitors need 110 and fail.
            if (config.arenaSize.sqr() < 10 * config.competitorUuids.size) {
                errors += "Give competitors some space! Each needs 10 Squares"
            }
            if (config.energyRefillPerRound < 0) {
                errors += "Be nice and give the robots positive energy refill per round"
            }

            // Both range ends are inclusive. A NaN chance is not in the range, so it is reported.
            if (config.terrainWaterChance !in 0.0..1.0) {
                errors += "Chance for water must be in [0..1]"
            }
            if (config.terrainRockChance !in 0.0..1.0) {
                errors += "Chance for rock must be in [0..1]"
            }
            if (config.effectBurnableChance !in 0.0..1.0) {
                errors += "Chance for burnable must be in [0..1]"
            }
            if (config.effectEnergyChance !in 0.0..1.0) {
                errors += "Chance for energy must be in [0..1]"
            }
            if (config.effectEnergyMax <= 0) {
                errors += "Max energy effect must be bigger than 0"
            }

            if (config.robotHealthInitial <= 0) {
                errors += "Starting health must be bigger than 0"
            }
            if (config.robotEnergyInitial <= 0) {
                errors += "Starting energy must be bigger than 0"
            }
            // Compares only with the starting energy, which the check above already requires to be
            // above zero.
            if (config.robotEnergyMax < config.robotEnergyInitial) {
                errors += "Max starting energy must be at least starting energy"
            }
            // Zero is accepted here, although the message says the shield must be positive.
            if (config.robotShieldInitial < 0) {
                errors += "Starting shield must be positive"
            }
            if (config.robotShieldMax < config.robotShieldInitial) {
                errors += "Max starting shield must be at least starting shield"
            }

            // Accepts only 2, 3, 4 or 5.
            if (config.pairingSize !in 2..5) {
                errors += "Pairing size must be in [2..5]"
            }

            // Messages appear in the order the checks run, separated by ", ".
            return errors.joinToString(", ")
        }
    }
}

/**
 * Private to this file and used only for the area check.
 */
private fun Int.sqr() = this * this
