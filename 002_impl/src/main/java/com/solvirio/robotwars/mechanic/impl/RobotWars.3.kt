package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.routing.Route
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.util.KtorExperimentalAPI
import java.util.Collections
import java.util.UUID

@KtorExperimentalAPI
class RobotWars {

    /**
     * Each single map operation is synchronized.
     */
    private val tournaments: MutableMap<String, Tournament> = Collections.synchronizedMap(mutableMapOf())

    fun Route.competitor() {

        get("/competitor") {

            // Lists only competitors from stores the caller can access.
            respondWithObject(HttpStatusCode.OK,
                                "requested list of competitors",
                                store.filter { canAccess(it.key) }
                                    .values
                                    .flatMap { it.competitors }
                                    .map { it.config }
                                    .map { ClientConfigApi.fromClientConfig(it) })
        }

        post("/competitor") {

            val body = call.receive<ClientConfigApi>()
            // The id is always generated here, never taken from the request body.
            val uuid = UUID.randomUUID().toString()
            val clientConfig = ClientConfig(uuid, body.name, body.url)

            // Registers into the caller's own store, keyed by username(); with no store for that
            // user, nothing is added.
            val userStore = store[username()]
            userStore?.competitors?.add(CompetitorConfig(clientConfig))

            notifyClientConfigChanged(clientConfig)

            respondWithObject(HttpStatusCode.OK, "registered client: ${body.name} $uuid", uuid)
        }

        get("/competitor/{uuid}") {

            val uuid: String? = call.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "uuid was null")
                return@get
            }

            val clientConfigApi = store.filter { canAccess(it.key) }.values.flatMap { it.competitors }.map { it.config }.firstOrNull { it.uuid == uuid }?.let {
                ClientConfigApi.fromClientConfig(it)
            }

            if (clientConfigApi != null) {
                respondWithObject(HttpStatusCode.OK, "competitor ($uuid) found", clientConfigApi) // code 200, todo: change message & response
            } else {
                respond(HttpStatusCode.NotFound, "requested competitor with uuid $uuid not found")
            }
        }

        delete("/competitor/{uuid}") {
            val uuid = call.parameters["uuid"]
            // get competitor by uuid from user store
            val competitorAndStore = store.filter { canAccess(it.key) }.values.flatMap { userStore -> userStore.competitors.map { it to userStore } }.firstOrNull { it.first.config.uuid == uuid }

            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "Competitor uuid was null")
                return@delete
            } else if (competitorAndStore == null) {
                respond(HttpStatusCode.NotFound, "Competitor with uuid $uuid not found")
                return@delete
            } else {
                // remove competitor from its store and kill it
                competitorAndStore.second.competitors.removeIf { it.config.uuid == uuid }
                // The competitor is first removed from its store, then killed, then the change is
                // announced with its last config.
                killCompetitor(uuid)
                notifyClientConfigChanged(competitorAndStore.first.config)
                respond(HttpStatusCode.OK, "competitor with $uuid deleted") // code 200, todo: change message & response
            }
        }

        get("/competitor/{uuid}/giveUpAllBouts") {
            val uuid = call.parameters["uuid"]
            val competitorConfig = store.filter { canAccess(it.key) }.values.flatMap { it.competitors }.firstOrNull { it.config.uuid == uuid }

            when {
                // The admin check comes first, so a non-admin gets 401 even when the uuid is
                // missing or unknown.
                !isAdmin -> respond(HttpStatusCode.Unauthorized, "not authorized to make competitors give up")
                uuid == null -> respond(HttpStatusCode.BadRequest, "Competitor uuid was null")
                competitorConfig == null -> respond(HttpStatusCode.NotFound, "Competitor with uuid $uuid not found")
                else -> {
                    // Kills the competitor in every bout of every tournament, but notifies only
                    // bouts where it was still alive, so a repeated call sends no notifications.
                    tournaments.values.flatMap { it.allBouts }.forEach {
                        val wasAlive = it.kill(uuid)
                        if (wasAlive) {
                            notifyBoutChanged(it)
                        }
                    }
                    respond(HttpStatusCode.OK, "Competitor with uuid $uuid terminated in all tournaments/bouts") // code 200, todo: change message & response
                }
            }
        }

        get("/competitor/{competitorUuid}/giveUpBout/{boutUuid}") {
            val cUuid = call.parameters["competitorUuid"]
            val bUuid = call.parameters["boutUuid"]



            // The competitor must belong to a store the caller can access.
            val competitorToKill = store.filter { canAccess(it.key) }.values.flatMap { it.competitors }.firstOrNull { it.config.uuid == cUuid }

            when {
                // The admin check comes first, so a non-admin gets 401 before any uuid is checked.
                !isAdmin -> respond(HttpStatusCode.Unauthorized, "not authorized to make competitors give up")
                cUuid == null -> respond(HttpStatusCode.BadRequest, "Competitor uuid was null")
                bUuid == null -> respond(HttpStatusCode.BadRequest, "Bout uuid was null")
                competitorToKill == null -> respond(HttpStatusCode.NotFound, "Competitor with uuid $cUuid not found")
                else -> {
                    // A bout uuid matching no bout kills nothing, and the response is still 200.
                    tournaments.values.flatMap { it.allBouts }.firstOrNull { it.uuid.toString() == bUuid }?.let { bout ->
                        val wasAlive = bout.kill(cUuid)
                        if (wasAlive) {
                            notifyBoutChanged(bout)
                        }
                    }
                    respond(HttpStatusCode.OK, "player ${competitorToKill.config.name} gave up on bout ($bUuid)")
                }
            }
        }
    }
}
