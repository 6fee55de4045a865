/*
 * Gson TypeToken subclass capturing List<TournamentApi>, keeping the element type at runtime.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.reflect.TypeToken
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi

internal class GetTournamentsBodyType: TypeToken<List<TournamentApi>>()
