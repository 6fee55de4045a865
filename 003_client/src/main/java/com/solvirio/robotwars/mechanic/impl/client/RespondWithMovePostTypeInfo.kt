package com.solvirio.robotwars.mechanic.impl.client

import io.ktor.client.call.TypeBase
import io.ktor.client.response.HttpResponse

/**
 * Captures HttpResponse as a type token for generic request calls.
 */
class RespondWithMovePostTypeInfo : TypeBase<HttpResponse>()
