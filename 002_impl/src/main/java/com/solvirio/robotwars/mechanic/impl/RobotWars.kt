package com.solvirio.robotwars.mechanic.impl

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.auth.Authentication
import io.ktor.auth.authenticate
import io.ktor.auth.jwt.JWTPrincipal
import io.ktor.auth.jwt.jwt
import io.ktor.features.CallLogging
import io.ktor.features.ContentNegotiation
import io.ktor.features.DefaultHeaders
import io.ktor.gson.GsonConverter
import io.ktor.gson.gson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.response.respond
import io.ktor.routing.Route
import io.ktor.routing.Routing
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.util.KtorExperimentalAPI

@KtorExperimentalAPI
class RobotWars {

    private val tournaments = mutableMapOf<String, Tournament>()

    private fun Application.initAdmin(roleAdmin: String?) {
        val defaultAdmin = Credentials(
            this.environment.config.property("jwt.admin.username").getString(),
            ProtectedProperty(
                this.environment.config.property("jwt.admin.password").getString()
            ),
            roleAdmin
        )
        store[defaultAdmin.username] = UserStore(defaultAdmin, mutableListOf(), mutableListOf())
    }

    @KtorExperimentalAPI
    fun Application.module() {

        val issuer = this.environment.config.property("jwt.domain").getString()
        val realm = this.environment.config.property("jwt.realm").getString()
        val audience = this.environment.config.property("jwt.audience").getString()
        rolePlayer = this.environment.config.property("jwt.player.role").getString()
        roleAdmin = this.environment.config.property("jwt.admin.role").getString()

        initAdmin(roleAdmin)

        install(DefaultHeaders)
        install(CallLogging)

        install(ContentNegotiation) {
            this.gson {
                setPrettyPrinting()
            }
            register(ContentType.Application.Json, GsonConverter())
        }
        install(Authentication) {
            jwt {
                verifier(
                    JWT
                        .require(Algorithm.HMAC256(System.getenv("JWT_SECRET")))
                        .withIssuer(issuer)
                        .withAudience(audience)
                        .build()
                )

                this.realm = realm
                validate { credential ->
                    val username = credential.payload.subject
                    if (store.containsKey(username)) {
                        JWTPrincipal(credential.payload)
                    } else {
                        null
                    }
                }
            }
        }
        install(Routing) {
            authenticate {
                playerRoutes()
            }

            credentialsWithAuthorization()

            authenticationWithAuthorization(issuer, audience)
        }
    }

    fun Route.credentialsWithAuthorization() {
        get("/user") {
            val response = store
                .map { it.key }
            if (!isAdmin(this)) {
                call.respond(HttpStatusCode.Unauthorized)
                return@get
            }

            this.respondWithObject(HttpStatusCode.OK, "requested list of users", response)
        }

        delete("/user") {
            val username = username(this)
            if (!store.containsKey(username)) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("User $username is not registered. Using old token?")
                return@delete
            }

            val userStore = store.remove(username)
            if (userStore != null) {
                clearUserStore(userStore)
            }
            this.respond(HttpStatusCode.OK, "Removed $username")
        }

        delete("/user/{username}") {
            val username = call.parameters["username"]
            if (!canAccess(this, username)) {
                call.respond(HttpStatusCode.Unauthorized)
                return@delete
            }

            if (!store.containsKey(username)) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("User $username is not registered.")
                return@delete
            }

            val userStore = store.remove(username)
            if (userStore != null) {
                clearUserStore(userStore)
            }
            this.respond(HttpStatusCode.OK, "Removed $username")
        }
    }

}
