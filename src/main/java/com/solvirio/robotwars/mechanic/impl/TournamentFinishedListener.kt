/*
 * Holds one tournament; when invoked, it logs that tournament's name as finished and reports it
 * through RobotWars.notifyTournamentChanged.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.tournament.Tournament

/**
 * Listens for tournament finishes.
 */
internal class TournamentFinishedListener(private val tournament: Tournament) : () -> Unit {
    override fun invoke() {
        println("Tournament finished: ${tournament.name}")
        RobotWars.notifyTournamentChanged(tournament)
    }
}
