package com.solvirio.robotwars.mechanic.impl

import io.ktor.auth.authenticate
import io.ktor.routing.Routing

private class RobotWarsRoutes(
    private val wars: RobotWars,
    private val issuer: String,
    private val audience: String) : (Routing) -> Unit {

    override fun invoke(routing: Routing) {
        // Registered outside the authenticate block, so these credential routes need no token; all
        // routes below require one.
        wars.credentialsWithoutAuthorization(routing, issuer, audience)
        routing.authenticate {
            wars.credentialsWithAuthorization(this)
            wars.competitor(this)
            wars.spectator(this)
            wars.tournament(this)
            wars.bout(this)
        }
    }
}
