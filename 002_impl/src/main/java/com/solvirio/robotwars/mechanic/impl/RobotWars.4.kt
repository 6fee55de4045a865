package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.routing.Route
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.util.KtorExperimentalAPI
import java.util.UUID

@KtorExperimentalAPI
class RobotWars {

    // Spectator routes: listing, registering, looking up, removing and recording interest.
    fun Route.spectator() {
        get("/spectator") {
            // Only owners the caller may access contribute spectators.
            val clientConfigList = store.filter { canAccess(it.key) }
                    .flatMap { it.value.spectators }
                    .map { it.config }
                    .map { ClientConfigApi.fromClientConfig(it) }
            respondWithObject(HttpStatusCode.OK, "requested list of spectators", clientConfigList)
        }

        post("/spectator") {
            val clientConfigJson = context.receive<ClientConfigApi>()
            val uuid = UUID.randomUUID().toString()
            val clientConfig = ClientConfig(uuid, clientConfigJson.name, clientConfigJson.url)
            // When the store has no entry for the caller, nothing is added, yet the change is
            // still notified and the uuid returned.
            store[username()]?.spectators?.add(SpectatorConfig(clientConfig, isAdmin()))

            notifyClientConfigChanged(clientConfig)
            respondWithObject(HttpStatusCode.OK, "registered client: ${clientConfigJson.name} $uuid", uuid)
        }

        get("/spectator/{uuid}") {
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "uuid was null")
                return@get
            }

            val configs = store.filter { canAccess(it.key) }
                    .flatMap { it.value.spectators }
                    .map { it.config }

            // If several owners hold the same uuid, the first found is returned.
            val clientConfig = configs.firstOrNull { it.uuid == uuid }

            if (clientConfig != null) {
                respondWithObject(HttpStatusCode.OK, "spectator ($uuid) found", ClientConfigApi.fromClientConfig(clientConfig))

            } else {
                respond(HttpStatusCode.NotFound, "requested spectator with uuid $uuid not found")
            }
        }

        delete("/spectator/{uuid}") {
            val uuid = context.parameters["uuid"]

            // owner username -> matching spectator
            val configs = store.filter { canAccess(it.key) }
                    .flatMap { mapEntry -> mapEntry.value.spectators.map { mapEntry.key to it } }
                    .filter { it.second.config.uuid == uuid }
                    .toMap()

            // The null check comes first because a null uuid also yields an empty map and would
            // otherwise answer NotFound.
            when {
                uuid == null -> respond(HttpStatusCode.BadRequest, "spectator uuid was null")
                configs.isEmpty() -> respond(HttpStatusCode.NotFound, "requested spectator with uuid $uuid not found")
                else -> {
                    for (playerConfigMap in configs) {
                        // Removes every spectator sharing both name and uuid with the matched one,
                        // or equal to it, so duplicates registered under one owner go together.
                        store[playerConfigMap.key]?.spectators?.removeIf {serverPlayerConfig ->
                            var shouldRemove = true

                            if (serverPlayerConfig.config.name != playerConfigMap.value.config.name) {
                                shouldRemove = false
                            }
                            if (serverPlayerConfig.config.uuid != playerConfigMap.value.config.uuid) {
                                shouldRemove = false
                            }
                            if (playerConfigMap.value == serverPlayerConfig) {
                                shouldRemove = true
                            }

                            shouldRemove
                        }
                        // One notification is sent per owner whose list held the spectator.
                        notifyClientConfigChanged(playerConfigMap.value.config)
                    }
                    respond(HttpStatusCode.OK, "spectator with $uuid deleted")
                }
            }
        }

        post("/spectator/{uuid}/showingInterestIn") {
            val spectatorUuid = context.parameters["uuid"]
            // The body is read before the uuid is checked.
            val interestUsernames = context.receive<List<String>>()

            val spectatorConfig = store.filter { canAccess(it.key) }
                    .flatMap { it.value.spectators }
                    .firstOrNull { it.config.uuid == spectatorUuid }

            when {
                // Checked before spectatorConfig, since a null uuid also matches nothing and would
                // otherwise answer NotFound.
                spectatorUuid == null -> {
                    respond(HttpStatusCode.BadRequest, "spectatorUuid was null")
                }
                spectatorConfig == null -> {
                    respond(HttpStatusCode.NotFound, "spectator with uuid $spectatorUuid not found")
                }
                else -> {
                    spectatorConfig.getInterestedIn(interestUsernames)

                    respond(HttpStatusCode.OK, "spectator ($spectatorUuid) shows interest in $interestUsernames")
                }
            }
        }
    }
}
