/*
 * Sets up the program's HTTP routes on a Ktor Routing. The credentials route without authorization
 * is registered outside authentication, using the issuer and audience. All other route groups are
 * registered inside an authenticate block.
 */
package com.solvirio.robotwars.mechanic.impl

import io.ktor.auth.authenticate
import io.ktor.routing.Routing

internal class RobotWarsRoutes(
    private val wars: RobotWars,
    private val issuer: String,
    private val audience: String) : (Routing) -> Unit {

    /**
     * with(wars) puts RobotWars' routing extensions in scope for the calls below.
     */
    override fun invoke(routing: Routing): Unit = with(wars) {
        routing.credentialsWithoutAuthorization(issuer, audience)
        routing.authenticate {
            credentialsWithAuthorization()
            competitor()
            spectator()
            tournament()
            bout()
        }
    }
}
