package com.solvirio.robotwars.mechanic.impl.admin

import io.ktor.client.call.TypeBase

/**
 * To produce a type representing the result of the HTTP request.
 */
class TournamentsTextType : TypeBase<String>()
