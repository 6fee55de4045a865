package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.impl.api.LoginApi
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.routing.Routing
import io.ktor.routing.post
import io.ktor.util.KtorExperimentalAPI

@KtorExperimentalAPI
class RobotWars {

    fun Routing.credentialsWithoutAuthorization(issuer: String, audience: String) {
        post("/signup") {
            call.respond(HttpStatusCode.NotImplemented)
        }

        // Issues a bearer token for the stored role of a user whose password matches
        post("/login") {
            val registration = call.receive<LoginApi>()
            val userPassword = store[registration.username]
            val credentials = userPassword?.credentials
            if (credentials != null && credentials.password.value == registration.password) {
                if (credentials.role == rolePlayer) {
                    val token = makeJwtTokenCreator(issuer, audience, credentials.username, rolePlayer)
                    val message = "$rolePlayer for ${credentials.username} created token $token"
                    respondWithObject(this, HttpStatusCode.OK, message, "Bearer $token")
                } else if (credentials.role == roleAdmin) {
                    val token = makeJwtTokenCreator(issuer, audience, credentials.username, roleAdmin)
                    val message = "$roleAdmin for ${credentials.username} created token $token"
                    respondWithObject(this, HttpStatusCode.OK, message, "Bearer $token")
                }
            } else {
                call.application.environment.log.debug("unauthorized login attempt: ${registration.username}")
                call.respond(HttpStatusCode.Unauthorized)
            }
        }
    }

}
