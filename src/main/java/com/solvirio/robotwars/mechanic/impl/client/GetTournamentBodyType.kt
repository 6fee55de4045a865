/*
 * Gson TypeToken subclass capturing TournamentApi, keeping its type at runtime.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.reflect.TypeToken
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi

internal class GetTournamentBodyType: TypeToken<TournamentApi>()
