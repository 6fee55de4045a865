package com.solvirio.robotwars.mechanic.impl.client

import io.ktor.client.call.TypeBase
import io.ktor.client.response.HttpResponse

/**
 * Subclass so HttpResponse stays readable as the superclass type argument.
 */
internal class GetTournamentResponseType: TypeBase<HttpResponse>()
