/*
 * A competitor's identity, as text, with its count of won bouts.
 */
package com.solvirio.robotwars.mechanic.tournament

data class CompetitorStatistics(val uuid: String, val name: String, val wins: Int)
