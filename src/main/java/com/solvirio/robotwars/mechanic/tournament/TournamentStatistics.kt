package com.solvirio.robotwars.mechanic.tournament

/**
 * One entry per competitor of the tournament.
 */
data class TournamentStatistics(val aggregatedStats: List<CompetitorStatistics>)
