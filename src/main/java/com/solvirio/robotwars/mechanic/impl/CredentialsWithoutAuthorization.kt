/*
 * Handles signup without authentication: it reads a SignupApi body, answers 409 Conflict if the
 * username is already in the shared store, and otherwise stores a player-role user with empty
 * lists and answers 201 Created.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.impl.api.SignupApi

import io.ktor.application.ApplicationCall
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.util.pipeline.PipelineContext

/**
 * Signup without Authorization
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.credentialsWithoutAuthorization(it: Unit) {
    val body = context.receive<SignupApi>()
    if (store.containsKey(body.username)) {
        context.respond(HttpStatusCode.Conflict, "Username ${body.username} already in use")
    } else {
        // getOrPut inserts only when the key is absent, so an existing entry is never replaced.
        store.getOrPut(body.username) {
            UserStore(
                Credentials(
                    body.username,
                    ProtectedProperty(body.password),
                    rolePlayer
                ),
                mutableListOf(),
                mutableListOf()
            )
        }
        context.respond(HttpStatusCode.Created)
    }
}
