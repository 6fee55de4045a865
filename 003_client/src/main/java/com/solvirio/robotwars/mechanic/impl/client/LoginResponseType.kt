package com.solvirio.robotwars.mechanic.impl.client

import io.ktor.client.call.TypeBase
import io.ktor.client.response.HttpResponse

/**
 * Carries HttpResponse in the superclass signature, where type lookup reads it.
 */
internal class LoginResponseType: TypeBase<HttpResponse>()
