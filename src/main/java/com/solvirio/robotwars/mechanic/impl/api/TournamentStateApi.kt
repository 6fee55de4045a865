/*
 * Lists the tournament states the API exposes; TournamentApi matches them by name.
 */
package com.solvirio.robotwars.mechanic.impl.api

enum class TournamentStateApi {
  OPEN, STARTED, FINISHED
}
