package com.solvirio.robotwars.mechanic.impl.client

import io.ktor.client.call.TypeBase
import io.ktor.client.response.HttpResponse

/**
 * Subclassing TypeBase keeps HttpResponse as a generic supertype that can be read at runtime.
 */
class RobotWarsClientSignupPostType : TypeBase<HttpResponse>()
