package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStatisticsApi
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.routing.Route
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.util.KtorExperimentalAPI

@KtorExperimentalAPI
class RobotWars() {

    //Client - REST API
    private val tournaments: MutableMap<String, Tournament> = mutableMapOf()

    companion object : TournamentChangeListener {
        override fun notifyTournamentChanged(tournament: Tournament) {
            for (listener in listeners) {
                listener.notifyTournamentChanged(tournament)
            }
        }
    }

    // ------------------------------------------------------------------
    //                              Tournament API
    // ------------------------------------------------------------------
    private fun Route.tournament() {

        get("/tournament") {
            val list = tournaments.map { TournamentApi.Converter.fromTournament(it.value) }
            respondWithObject(HttpStatusCode.OK, "requested list of tournaments", list)
        }

        post("/tournament") {
            val createAndStart = context.request.queryParameters.contains("createAndStart")
            val gameConfig = context.receive<GameConfigApi>()
            GameConfigApi.Validator.validate(gameConfig).let {
                if (it.isNotEmpty()) {
                    respond(HttpStatusCode.BadRequest, "game config is not valid: $it")
                    return@post
                }
            }
            val tournament = createTournament(gameConfig)
            tournaments[tournament.uuid.toString()] = tournament
            notifyTournamentChanged(tournament)
            if (createAndStart) {
                store.flatMap { it.value.competitors }
                    .filter { gameConfig.competitorUuids.contains(it.config.uuid) }
                    .forEach { tournament.addCompetitor(it.awakenCompetitor()) }
                startTournament(tournament)
            }
            respondWithObject(HttpStatusCode.Created, "created tournament: ${tournament.name} (${tournament.uuid}) with config $gameConfig", tournament.uuid.toString())
        }

        get("/tournament/{uuid}") {
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "tournament uuid was null")
                return@get
            }
            tournaments[uuid]?.let {
                val api = TournamentApi.Converter.fromTournament(it)
                respondWithObject(HttpStatusCode.OK, "requested tournament ($uuid)", api)
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament with uuid $uuid not found")
            }
        }

        delete("/tournament/{uuid}") {
            val uuid = context.parameters["uuid"]
            if (!isAdmin()) {
                respond(HttpStatusCode.Unauthorized, "Only for admins")
                return@delete
            }
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "tournament uuid was null")
                return@delete
            }
            tournaments.remove(uuid)?.let {
                it.finish()
                notifyTournamentChanged(it)
                respond(HttpStatusCode.OK, "tournament ${it.name} ($uuid) deleted")
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament ($uuid) not found")
            }
        }

        get("/tournament/{uuid}/stats") {
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "tournament uuid was null")
                return@get
            }
            tournaments[uuid]?.let {
                val api = TournamentStatisticsApi.fromTournamentStatistics(it.statistics)
                respondWithObject(HttpStatusCode.OK, "Returning stats", api)
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament with uuid $uuid not found")
            }
        }

        get("/tournament/{uuid}/start") {
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "tournament uuid was null")
                return@get
            }
            tournaments[uuid]?.let {
                if (!it.isOpen) {
                    respond(HttpStatusCode.BadRequest, "tournament with uuid $uuid is not open anymore")
                    return@get
                }
                if (it.allCompetitors.size < 2) {
                    respond(HttpStatusCode.BadRequest, "tournament with uuid $uuid has not enough competitors")
                    return@get
                }
                startTournament(it)
                notifyTournamentChanged(it)
                respond(HttpStatusCode.OK, "tournament ${it.name} ($uuid) started")
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament with uuid $uuid not found")
            }
        }

        get("/tournament/{tournamentUuid}/signup/{competitorUuid}") {
            val tournamentUuid = context.parameters["tournamentUuid"]!!
            val competitorUuid = context.parameters["competitorUuid"]!!
            val tournament = tournaments[tournamentUuid]
            val clientConfig = store.flatMap { it.value.competitors }.firstOrNull { it.config.uuid == competitorUuid }
            when {
                tournament == null -> {
                    respond(HttpStatusCode.NotFound, "no tournament found with tournamentUuid=$tournamentUuid")
                    return@get
                }
                clientConfig == null -> {
                    respond(HttpStatusCode.NotFound, "no competitor found with competitorUuid=$competitorUuid")
                    return@get
                }
                !tournament.isOpen -> {
                    respond(HttpStatusCode.BadRequest, "tournament ($tournamentUuid) is not open anymore")
                    return@get
                }
                tournament.allCompetitors.any { it.uuid.toString() == clientConfig.config.uuid } -> {
                    respond(HttpStatusCode.BadRequest, "competitor ($competitorUuid) has already subscribed")
                    return@get
                }
                else -> {
                    tournament.addCompetitor(clientConfig.awakenCompetitor())
                    respond(HttpStatusCode.OK, "signed competitor ($competitorUuid) up for tournament ($tournamentUuid)")
                }
            }
        }
    }

}
