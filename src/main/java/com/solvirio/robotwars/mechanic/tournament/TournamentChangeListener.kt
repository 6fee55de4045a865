/*
 * Callback contract: one hook takes a changed Tournament, the other takes a changed Bout.
 */
package com.solvirio.robotwars.mechanic.tournament

import com.solvirio.robotwars.mechanic.bout.Bout

interface TournamentChangeListener {
    fun notifyTournamentChanged(tournament: Tournament)
    fun notifyBoutChanged(bout: Bout)
}
