package com.solvirio.robotwars.mechanic.impl.admin

import com.google.gson.reflect.TypeToken
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi

/**
 * Produce a type token for the list of tournaments.
 */
class TournamentListTypeToken : TypeToken<List<TournamentApi>>()
