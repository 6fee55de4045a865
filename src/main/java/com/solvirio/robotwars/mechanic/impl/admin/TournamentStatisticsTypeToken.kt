package com.solvirio.robotwars.mechanic.impl.admin

import com.google.gson.reflect.TypeToken
import com.solvirio.robotwars.mechanic.impl.api.TournamentStatisticsApi

/**
 * Produce a type token for the tournament statistics.
 */
class TournamentStatisticsTypeToken : TypeToken<TournamentStatisticsApi>()
