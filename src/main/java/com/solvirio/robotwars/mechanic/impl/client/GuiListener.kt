/*
 * Defines the callbacks a GUI implements to show the main menu or a move request, and to react to
 * updated tournament, bout or client configuration data; the argument type picks which notify
 * overload runs.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.solvirio.robotwars.mechanic.impl.api.ArenaApi
import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.CompetitorApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi

interface GuiListener {
    fun showMainMenu()
    fun showMoveRequest(arena: ArenaApi, playersToCompetitors: Map<Int, CompetitorApi>)
    fun notify(tournament: TournamentApi)
    fun notify(bout: BoutApi)
    fun notify(clientConfig: ClientConfigApi)
}
