/*
 * Logs a changed tournament's uuid to standard output, then forwards it to
 * RobotWars.notifyTournamentChanged.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.tournament.Tournament

/**
 * Listens for tournament changes
 */
internal class TournamentChangedListener : (Tournament) -> Unit {
    override fun invoke(it: Tournament) {
        println("Tournament changed: ${it.uuid}")
        RobotWars.notifyTournamentChanged(it)
    }
}
