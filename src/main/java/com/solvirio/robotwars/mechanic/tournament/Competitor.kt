/*
 * Identifies a competitor and holds the channel used to request its moves.
 */
package com.solvirio.robotwars.mechanic.tournament

import java.util.UUID

class Competitor(val uuid: UUID, val name: String, val comm: CommChannel)
