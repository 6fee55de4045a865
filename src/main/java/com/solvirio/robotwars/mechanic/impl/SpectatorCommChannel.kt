/*
 * Declares the three ways a spectator is notified: with a client configuration, a bout or a
 * tournament.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.tournament.Tournament

interface SpectatorCommChannel {
    fun notify(clientConfig: ClientConfig)
    fun notify(bout: Bout)
    fun notify(tournament: Tournament)
}
