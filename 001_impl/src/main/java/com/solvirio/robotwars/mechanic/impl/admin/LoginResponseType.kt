package com.solvirio.robotwars.mechanic.impl.admin

import io.ktor.client.call.TypeBase
import io.ktor.client.response.HttpResponse

/**
 * Type representing the response of the login request.
 */
class LoginResponseType : TypeBase<HttpResponse>()
