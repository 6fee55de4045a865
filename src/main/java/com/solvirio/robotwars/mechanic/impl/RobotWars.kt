/*
 * Runs the server side of the game as a Ktor module: module() reads JWT settings and role names
 * from configuration, seeds the admin user, then installs default headers, call logging, JSON, JWT
 * authentication and routing. The route extensions manage users, competitors and spectators held
 * per user name in store, and tournaments held by uuid string in tournaments, answering through
 * respond and respondWithObject. Changes are pushed to spectators through the companion's notify
 * methods, each filtered by what the spectator showed interest in. Tournaments are built from a
 * validated GameConfigApi, with the companion as their change listener.
 */
package com.solvirio.robotwars.mechanic.impl

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.AsyncFactory
import com.solvirio.robotwars.mechanic.bout.Bounds
import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import com.solvirio.robotwars.mechanic.impl.api.LoginApi
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStatisticsApi
import com.solvirio.robotwars.mechanic.tournament.Competitor
import com.solvirio.robotwars.mechanic.tournament.Tournament
import com.solvirio.robotwars.mechanic.tournament.TournamentChangeListener
import com.solvirio.robotwars.mechanic.tournament.TournamentParameters
import io.ktor.application.Application
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.auth.Authentication
import io.ktor.auth.authentication
import io.ktor.auth.jwt.JWTPrincipal
import io.ktor.features.CallLogging
import io.ktor.features.ContentNegotiation
import io.ktor.features.DefaultHeaders
import io.ktor.gson.GsonConverter
import io.ktor.gson.gson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.routing.Route
import io.ktor.routing.Routing
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.util.KtorExperimentalAPI
import io.ktor.util.pipeline.PipelineContext
import java.util.Collections
import java.util.UUID

/**
 * Each instance keeps its own tournaments map, while the user store and the notify methods in the
 * companion are shared by all instances.
 */
@KtorExperimentalAPI
class RobotWars {

    /**
     * Each single map operation is synchronized.
     */
    private val tournaments: MutableMap<String, Tournament> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Registers the configured admin under its configured username, with empty competitor and
     * spectator lists; an existing entry under that name is replaced, not merged.
     */
    private fun Application.initAdmin(roleAdmin: String) {
        // Reading a jwt.admin property that is absent from the configuration throws, so startup
        // fails before any route is installed.
        val defaultAdmin = Credentials(
            this.environment.config.property("jwt.admin.username").getString(),
            ProtectedProperty(
                this.environment.config.property("jwt.admin.password").getString()
            ),
            roleAdmin
        )
        store[defaultAdmin.username] = UserStore(defaultAdmin, mutableListOf(), mutableListOf())
    }

    /**
     * Must run before any route handles a call, because it sets rolePlayer and roleAdmin, which
     * login, isAdmin and canAccess compare against.
     */
    @KtorExperimentalAPI
    fun Application.module() {

        // The same issuer and audience are handed both to JwtModuleConfig and to RobotWarsRoutes.
        val issuer = this.environment.config.property("jwt.domain").getString()
        val realm = this.environment.config.property("jwt.realm").getString()
        val audience = this.environment.config.property("jwt.audience").getString()
        rolePlayer = this.environment.config.property("jwt.player.role").getString()
        roleAdmin = this.environment.config.property("jwt.admin.role").getString()

        // Runs after roleAdmin is read, since the admin credentials take that role.
        initAdmin(roleAdmin)

        install(DefaultHeaders)
        install(CallLogging)

        // call.receive parses request bodies through this; the replies built here bypass it,
        // because respond and respondWithObject send ready-made strings.
        install(ContentNegotiation) {
            this.gson {
                setPrettyPrinting()
            }
            register(ContentType.Application.Json, GsonConverter())
        }
        install(Authentication, JwtModuleConfig(issuer, audience, realm))
        // RobotWarsRoutes gets this instance, so the route extension functions below operate on
        // this instance's tournaments.
        install(Routing, RobotWarsRoutes(this@RobotWars, issuer, audience))
    }

    /**
     * Every route here expects an authenticated call, since username() and role() read the JWT
     * principal.
     */
    fun Route.credentialsWithAuthorization() {
        get("/user") {
            // The name list is built before the admin check, but only admins receive it.
            val response = store
                .map { it.key }
            // A non-admin gets 401 with no body.
            if (!isAdmin()) {
                call.respond(HttpStatusCode.Unauthorized)
                return@get
            }

            this.respondWithObject(HttpStatusCode.OK, "requested list of users", response)
        }

        // Deletes the caller's own user, named by the token's subject; a token whose user is
        // already gone answers 404.
        delete("/user") {
            val username = username()
            if (!store.containsKey(username)) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("User $username is not registered. Using old token?")
                return@delete
            }

            // remove returns null if another call removed the entry after the check above, and
            // then nothing is cleared twice.
            val userStore = store.remove(username)
            if (userStore != null) {
                clearUserStore(userStore)
            }
            this.respond(HttpStatusCode.OK, "Removed $username")
        }

        // canAccess lets an admin delete any user and any other caller only itself; for a
        // non-admin a missing path parameter also fails canAccess and answers 401.
        delete("/user/{username}") {
            val username = call.parameters["username"]
            if (!canAccess(username)) {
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


    fun Routing.credentialsWithoutAuthorization(issuer: String, audience: String) {
        post("/signup") {
            credentialsWithoutAuthorization(it)
        }

        // Issues a bearer token for the stored role of a user whose password matches
        post("/login") {
            // The login body carries a username and a plain password.
            val registration = call.receive<LoginApi>()
            val userStore = store[registration.username]
            val credentials = userStore?.credentials
            // Compares the stored password value with the submitted one by string equality; an
            // unknown user yields null credentials and falls through to 401.
            if (credentials != null && credentials.password.value == registration.password) {
                // The token carries the role that matched, taken from configuration, and is sent
                // raw as "Bearer <token>" because the argument is a String.
                if (credentials.role == rolePlayer) {
                    val token = makeJwtTokenCreator(issuer, audience, credentials.username, rolePlayer)
                    val message = "$rolePlayer for ${credentials.username} created token $token"
                    respondWithObject(HttpStatusCode.OK, message, "Bearer $token")
                } else if (credentials.role == roleAdmin) {
                    val token = makeJwtTokenCreator(issuer, audience, credentials.username, roleAdmin)
                    val message = "$roleAdmin for ${credentials.username} created token $token"
                    respondWithObject(HttpStatusCode.OK, message, "Bearer $token")
                }
            } else {
                // Only the attempted username is logged, at debug level.
                call.application.environment.log.debug("unauthorized login attempt: ${registration.username}")
                call.respond(HttpStatusCode.Unauthorized)
            }
        }
    }

    /**
     * Competitor routes: listing, registering, looking up, deleting and making a competitor give
     * up bouts.
     */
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

            // Only name and url are taken from the body.
            val body = call.receive<ClientConfigApi>()
            // The id is always generated here, never taken from the request body.
            val uuid = UUID.randomUUID().toString()
            // The new competitor is a ClientConfig wrapped in a CompetitorConfig.
            val clientConfig = ClientConfig(uuid, body.name, body.url)

            // Registers into the caller's own store, keyed by username(); with no store for that
            // user, nothing is added.
            val userStore = store[username()]
            userStore?.competitors?.add(CompetitorConfig(clientConfig))

            // Notifies through the companion, which reaches only spectators whose isInterestedIn
            // accepts this uuid.
            notifyClientConfigChanged(clientConfig)

            // uuid has the static type String, so the String overload sends it as the raw body,
            // without JSON quotes.
            respondWithObject(HttpStatusCode.OK, "registered client: ${body.name} $uuid", uuid)
        }

        get("/competitor/{uuid}") {

            // The route pattern makes the parameter present on match; the null branch still
            // answers 400.
            val uuid: String? = call.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "uuid was null")
                return@get
            }

            // Searches only the stores canAccess allows, so a non-admin finds only its own
            // competitors and gets 404 for anyone else's.
            val clientConfigApi = store.filter { canAccess(it.key) }.values.flatMap { it.competitors }.map { it.config }.firstOrNull { it.uuid == uuid }?.let {
                ClientConfigApi.fromClientConfig(it)
            }

            if (clientConfigApi != null) {
                respondWithObject(HttpStatusCode.OK, "competitor ($uuid) found", clientConfigApi) // code 200, todo: change message & response
            } else {
                respond(HttpStatusCode.NotFound, "requested competitor with uuid $uuid not found")
            }
        }

        // Deleting removes the competitor from its owner's list, kills it in every bout of every
        // tournament and notifies interested spectators.
        delete("/competitor/{uuid}") {
            val uuid = call.parameters["uuid"]
            // get competitor by uuid from user store
            val competitorAndStore = store.filter { canAccess(it.key) }.values.flatMap { userStore -> userStore.competitors.map { it to userStore } }.firstOrNull { it.first.config.uuid == uuid }

            // The lookup above has already run; a null uuid matched nothing, but it is answered
            // 400 because this check comes first.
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
                // Uses the config captured before removal, so the notification still carries the
                // deleted competitor's name and url.
                notifyClientConfigChanged(competitorAndStore.first.config)
                respond(HttpStatusCode.OK, "competitor with $uuid deleted") // code 200, todo: change message & response
            }
        }

        get("/competitor/{uuid}/giveUpAllBouts") {
            // Only admins pass the check below, so the canAccess filter in the lookup covers every
            // store.
            val uuid = call.parameters["uuid"]
            val competitorConfig = store.filter { canAccess(it.key) }.values.flatMap { it.competitors }.firstOrNull { it.config.uuid == uuid }

            when {
                // The admin check comes first, so a non-admin gets 401 even when the uuid is
                // missing or unknown.
                !isAdmin() -> respond(HttpStatusCode.Unauthorized, "not authorized to make competitors give up")
                uuid == null -> respond(HttpStatusCode.BadRequest, "Competitor uuid was null")
                competitorConfig == null -> respond(HttpStatusCode.NotFound, "Competitor with uuid $uuid not found")
                else -> {
                    // Kills the competitor in every bout of every tournament, but notifies only
                    // bouts where it was still alive, so a repeated call sends no notifications.
                    tournaments.values.flatMap { it.allBouts }.forEach {
                        // kill returns true for a bout not yet started when it first records the
                        // player, for a started bout when the robot was alive, and false for
                        // finished bouts or competitors not in the bout.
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
                !isAdmin() -> respond(HttpStatusCode.Unauthorized, "not authorized to make competitors give up")
                // Checks run top to bottom, so a missing competitor uuid is reported before a
                // missing bout uuid.
                cUuid == null -> respond(HttpStatusCode.BadRequest, "Competitor uuid was null")
                bUuid == null -> respond(HttpStatusCode.BadRequest, "Bout uuid was null")
                // The competitor lookup runs over the stores canAccess allows, which for an admin
                // is all of them.
                competitorToKill == null -> respond(HttpStatusCode.NotFound, "Competitor with uuid $cUuid not found")
                else -> {
                    // A bout uuid matching no bout kills nothing, and the response is still 200.
                    tournaments.values.flatMap { it.allBouts }.firstOrNull { it.uuid.toString() == bUuid }?.let { bout ->
                        val wasAlive = bout.kill(cUuid)
                        if (wasAlive) {
                            notifyBoutChanged(bout)
                        }
                    }
                    // The reply names the competitor by its configured name, whether or not a bout
                    // was found.
                    respond(HttpStatusCode.OK, "player ${competitorToKill.config.name} gave up on bout ($bUuid)")
                }
            }
        }
    }


    // Spectator routes: listing, registering, looking up, removing and recording interest.
    fun Route.spectator() {
        get("/spectator") {
            // Only owners the caller may access contribute spectators.
            val clientConfigList = store.filter { canAccess(it.key) }
                    .flatMap { it.value.spectators }
                    .map { it.config }
                    .map { ClientConfigApi.fromClientConfig(it) }
            // The list is serialized with Gson, so an empty result is sent as [].
            respondWithObject(HttpStatusCode.OK, "requested list of spectators", clientConfigList)
        }

        // Registers a spectator for the caller; isAdmin() is recorded with it in the
        // SpectatorConfig.
        post("/spectator") {
            // context here is the same ApplicationCall as call in the other routes.
            val clientConfigJson = context.receive<ClientConfigApi>()
            // The spectator uuid is generated on the server, never taken from the body.
            val uuid = UUID.randomUUID().toString()
            val clientConfig = ClientConfig(uuid, clientConfigJson.name, clientConfigJson.url)
            // When the store has no entry for the caller, nothing is added, yet the change is
            // still notified and the uuid returned.
            store[username()]?.spectators?.add(SpectatorConfig(clientConfig, isAdmin()))

            notifyClientConfigChanged(clientConfig)
            // The uuid is a String and goes out raw, as in the competitor registration.
            respondWithObject(HttpStatusCode.OK, "registered client: ${clientConfigJson.name} $uuid", uuid)
        }

        get("/spectator/{uuid}") {
            // The path parameter is present on any matched call; the null branch answers 400.
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "uuid was null")
                return@get
            }

            // Non-admins see only spectators in their own store; admins see those of all stores.
            val configs = store.filter { canAccess(it.key) }
                    .flatMap { it.value.spectators }
                    .map { it.config }

            // If several owners hold the same uuid, the first found is returned.
            val clientConfig = configs.firstOrNull { it.uuid == uuid }

            // The found config is converted to ClientConfigApi before it is serialized.
            if (clientConfig != null) {
                respondWithObject(HttpStatusCode.OK, "spectator ($uuid) found", ClientConfigApi.fromClientConfig(clientConfig))

            } else {
                respond(HttpStatusCode.NotFound, "requested spectator with uuid $uuid not found")
            }
        }

        // Deletes a spectator from every store the caller can access that lists this uuid,
        // notifying once per such owner.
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
                // Checked first because a null uuid also leaves configs empty and would otherwise
                // answer NotFound.
                uuid == null -> respond(HttpStatusCode.BadRequest, "spectator uuid was null")
                configs.isEmpty() -> respond(HttpStatusCode.NotFound, "requested spectator with uuid $uuid not found")
                else -> {
                    // toMap keeps one spectator per owner, the last one matched, so an owner
                    // holding two spectators with this uuid is handled once.
                    for (ownerAndSpectator in configs) {
                        // Removes every spectator sharing both name and uuid with the matched one,
                        // or equal to it, so duplicates registered under one owner go together.
                        store[ownerAndSpectator.key]?.spectators?.removeIf {spectator ->
                            var shouldRemove = true

                            // Example: with the matched spectator (name a, uuid u), another (a, u)
                            // is removed, while (b, u) or (a, v) stay unless equal to the matched
                            // one.
                            if (spectator.config.name != ownerAndSpectator.value.config.name) {
                                shouldRemove = false
                            }
                            if (spectator.config.uuid != ownerAndSpectator.value.config.uuid) {
                                shouldRemove = false
                            }
                            // Equality with the matched spectator overrides both checks above, so
                            // the matched spectator itself is always removed.
                            if (ownerAndSpectator.value == spectator) {
                                shouldRemove = true
                            }

                            shouldRemove
                        }
                        // One notification is sent per owner whose list held the spectator.
                        notifyClientConfigChanged(ownerAndSpectator.value.config)
                    }
                    // Answered once, after all owners are processed.
                    respond(HttpStatusCode.OK, "spectator with $uuid deleted")
                }
            }
        }

        // Records which uuids, for instance of bouts or clients, the spectator wants notifications
        // about; isInterestedIn in the companion filters by these.
        post("/spectator/{uuid}/showingInterestIn") {
            val spectatorUuid = context.parameters["uuid"]
            // The body is read before the uuid is checked.
            val interestUuids = context.receive<List<String>>()

            // Only spectators in stores the caller can access are found, so another user's
            // spectator answers 404 for a non-admin.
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
                    // The list is handed over as received, empty lists included.
                    spectatorConfig.showInterestIn(interestUuids)

                    respond(HttpStatusCode.OK, "spectator ($spectatorUuid) shows interest in $interestUuids")
                }
            }
        }
    }


    // ------------------------------------------------------------------
    //                              Tournament API
    // ------------------------------------------------------------------
    fun Route.tournament() {

        get("/tournament") {
            // Lists every tournament whatever the caller; there is no canAccess filter here.
            val list = tournaments.map { TournamentApi.Converter.fromTournament(it.value) }
            respondWithObject(HttpStatusCode.OK, "requested list of tournaments", list)
        }

        post("/tournament") {
            // Only the presence of the parameter counts, so ?createAndStart=false starts the
            // tournament too.
            val createAndStart = context.request.queryParameters.contains("createAndStart")
            val gameConfig = context.receive<GameConfigApi>()
            // A non-empty validation result lists the problems and is echoed in the 400 body;
            // nothing is stored then.
            GameConfigApi.Validator.validate(gameConfig).let {
                if (it.isNotEmpty()) {
                    respond(HttpStatusCode.BadRequest, "game config is not valid: $it")
                    return@post
                }
            }
            // The tournament is stored before it is announced, so a spectator reacting to the
            // notification can already fetch it by uuid.
            val tournament = createTournament(gameConfig)
            tournaments[tournament.uuid.toString()] = tournament
            notifyTournamentChanged(tournament)
            if (createAndStart) {
                // Competitors come from every user's store, not only the caller's, matched by the
                // uuids in the config; uuids that match no stored competitor are skipped.
                store.flatMap { it.value.competitors }
                    .filter { gameConfig.competitorUuids.contains(it.config.uuid) }
                    .forEach { tournament.addCompetitor(it.awakenCompetitor()) }
                // Started only after all matched competitors are added.
                startTournament(tournament)
            }
            // Answers 201 with the tournament uuid, sent raw because it is a String.
            respondWithObject(HttpStatusCode.Created, "created tournament: ${tournament.name} (${tournament.uuid}) with config $gameConfig", tournament.uuid.toString())
        }

        get("/tournament/{uuid}") {
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "tournament uuid was null")
                return@get
            }
            // Missing uuids answer 404 through the run branch.
            tournaments[uuid]?.let {
                val api = TournamentApi.Converter.fromTournament(it)
                respondWithObject(HttpStatusCode.OK, "requested tournament ($uuid)", api)
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament with uuid $uuid not found")
            }
        }

        // Deleting a tournament is for admins only; the admin check comes before the uuid check.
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
            // remove returns the tournament only to the call that actually removed it, so finish
            // and the notification happen once even if two deletes overlap.
            tournaments.remove(uuid)?.let {
                it.finish()
                // Notified after finish, so spectators see the finished state.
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
                // Converts the tournament's statistics to their API form before serializing.
                val api = TournamentStatisticsApi.fromTournamentStatistics(it.statistics)
                respondWithObject(HttpStatusCode.OK, "Returning stats", api)
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament with uuid $uuid not found")
            }
        }

        get("/tournament/{uuid}/start") {
            // Starting requires an open tournament with at least two competitors.
            val uuid = context.parameters["uuid"]
            if (uuid == null) {
                respond(HttpStatusCode.BadRequest, "tournament uuid was null")
                return@get
            }
            tournaments[uuid]?.let {
                // A tournament that is no longer open answers 400, so a second start call has no
                // effect.
                if (!it.isOpen) {
                    respond(HttpStatusCode.BadRequest, "tournament with uuid $uuid is not open anymore")
                    return@get
                }
                // Fewer than two competitors answers 400 and leaves the tournament open.
                if (it.allCompetitors.size < 2) {
                    respond(HttpStatusCode.BadRequest, "tournament with uuid $uuid has not enough competitors")
                    return@get
                }
                startTournament(it)
                // Notified only after start returns.
                notifyTournamentChanged(it)
                respond(HttpStatusCode.OK, "tournament ${it.name} ($uuid) started")
            } ?: run {
                respond(HttpStatusCode.NotFound, "tournament with uuid $uuid not found")
            }
        }

        get("/tournament/{tournamentUuid}/signup/{competitorUuid}") {
            // Both parameters are part of the route pattern, so a matched call always carries
            // them.
            val tournamentUuid = context.parameters["tournamentUuid"]!!
            val competitorUuid = context.parameters["competitorUuid"]!!
            val tournament = tournaments[tournamentUuid]
            // Searches every user's store, without a canAccess filter, so any caller can sign up
            // any stored competitor.
            val clientConfig = store.flatMap { it.value.competitors }.firstOrNull { it.config.uuid == competitorUuid }
            when {
                // Checks run in order: tournament exists, competitor exists, tournament still
                // open, competitor not yet signed up.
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
                // Compares the Competitor uuid, as a string, with the stored config uuid to detect
                // a second sign-up.
                tournament.allCompetitors.any { it.uuid.toString() == clientConfig.config.uuid } -> {
                    respond(HttpStatusCode.BadRequest, "competitor ($competitorUuid) has already subscribed")
                    return@get
                }
                else -> {
                    // Signing up sends no notification here.
                    tournament.addCompetitor(clientConfig.awakenCompetitor())
                    respond(HttpStatusCode.OK, "signed competitor ($competitorUuid) up for tournament ($tournamentUuid)")
                }
            }
        }
    }


    /**
     * Receives a competitor's answer to a move request and hands it to its bout.
     */
    fun Route.bout() {
        post("/bout/{boutUuid}/moveResponse") {
            val boutUuid = call.parameters["boutUuid"]
            // The body is read before the bout is looked up, so it is consumed even when the bout
            // is unknown.
            val moveResponseApi = call.receive<MoveResponseApi>()

            // Searches all bouts of all tournaments for the uuid; a null path parameter matches no
            // bout and answers 404.
            val bout = tournaments.values
                .flatMap { it.allBouts }
                .firstOrNull { it.uuid.toString() == boutUuid }

            if (bout == null) {
                respond(HttpStatusCode.NotFound, "no bout found with boutUuid=$boutUuid")
                return@post
            }

            val moveResponse = MoveResponseApi.Converter.toMove(moveResponseApi)
            // The bout ignores a move whose requestId or player does not match its pending
            // request, or that arrives when it is not STARTED; the reply is still 200.
            bout.receiveMoveResponse(moveResponse)
            respond(HttpStatusCode.OK, "received move for bout ($boutUuid)")
        }
    }

    /**
     * Reads the subject of the caller's JWT; without a JWT principal or subject the !! throws.
     */
    private fun PipelineContext<Unit, ApplicationCall>.username(): String = this.context.authentication
        .principal<JWTPrincipal>()
        ?.payload
        ?.subject!!

    /**
     * Reads the role claim as a string; a token lacking it makes the !! throw.
     */
    private fun PipelineContext<Unit, ApplicationCall>.role(): String = this.context.authentication
        .principal<JWTPrincipal>()
        ?.payload
        ?.claims
        ?.get("role")
        ?.asString()!!

    /**
     * Compared against roleAdmin as read in module().
     */
    private fun PipelineContext<Unit, ApplicationCall>.isAdmin(): Boolean = role() == roleAdmin

    /**
     * Example: an admin passes for any name, even null; a player named bob passes only for bob.
     */
    private fun PipelineContext<Unit, ApplicationCall>.canAccess(username: String?): Boolean = isAdmin() || username != null && username == username()

    /**
     * Logs the message at debug, sets the status and sends the message itself as the body.
     */
    suspend fun PipelineContext<Unit, ApplicationCall>.respond(
        statusCode: HttpStatusCode,
        msg: String
    ) {
        call.application.environment.log.debug(msg)
        call.response.status(statusCode)
        // Executing the response pipeline with the String sends it as the body.
        call.response.pipeline.execute(call, msg)
    }

    /**
     * @param successMsg the message logged before the object is sent as JSON
     */
    suspend fun PipelineContext<Unit, ApplicationCall>.respondWithObject(
        statusCode: HttpStatusCode,
        successMsg: String,
        objToRespond: Any
    ) {
        // Serializes with a new Gson instance and delegates to the String overload; a caller
        // passing a String reaches that overload directly, so no JSON quoting is added then.
        respondWithObject(statusCode, successMsg, Gson().toJson(objToRespond))
    }

    /**
     * @param successMsg the message logged before the response body is sent
     */
    suspend fun PipelineContext<Unit, ApplicationCall>.respondWithObject(
        statusCode: HttpStatusCode,
        successMsg: String,
        responseBody: String
    ) {
        call.application.environment.log.debug(successMsg)
        call.response.status(statusCode)
        // The body goes out as it is; the status was set just before.
        call.response.pipeline.execute(call, responseBody)
    }


    /**
     * Notifications run before the stores are cleared, so this store's spectators still receive
     * them.
     */
    private fun clearUserStore(userStore: UserStore) {
        // Configs are collected before clearing, since the lists are emptied at the end.
        val spectatorClientConfigs = userStore.spectators.map { it.config }
        val competitorClientConfigs = userStore.competitors.map { it.config }

        // A config held by both a spectator and a competitor is notified once, because the set
        // removes the duplicate.
        listOf(spectatorClientConfigs, competitorClientConfigs)
                .flatten()
                .toSet()
                .forEach { notifyClientConfigChanged(it) }

        // Only competitors are removed from bouts, in every tournament.
        competitorClientConfigs.forEach { killCompetitor(it.uuid) }

        // Cleared last, after the notifications and kills above have used the configs.
        userStore.competitors.clear()
        userStore.spectators.clear()
    }

    /**
     * Kills the competitor in every bout of every tournament without notifying spectators; the
     * results of kill are ignored.
     */
    private fun killCompetitor(uuid: String) {
        tournaments.values
                .flatMap { it.allBouts }
                .forEach { it.kill(uuid) }
    }

    /**
     * The companion itself is the listener handed to every tournament built in createTournament.
     */
    companion object : TournamentChangeListener {

        /**
         * Every spectator of every store is told about every tournament change, without an
         * interest filter.
         */
        override fun notifyTournamentChanged(tournament: Tournament) {
            // distinct() keeps a spectator listed in several stores from being notified twice.
            store.values
                    .flatMap { it.spectators }
                    .distinct()
                    .forEach { it.comm().notify(tournament) }
        }

        /**
         * Only spectators interested in this bout's uuid are notified.
         */
        override fun notifyBoutChanged(bout: Bout) {
            store.values
                    .flatMap { it.spectators }
                    .distinct()
                    .filter { it.isInterestedIn(bout.uuid.toString()) }
                    .forEach { it.comm().notify(bout) }
        }

        /**
         * Only spectators interested in this client's uuid are notified.
         */
        private fun notifyClientConfigChanged(clientConfig: ClientConfig) {
            store.values
                    .flatMap { it.spectators }
                    .distinct()
                    .filter { it.isInterestedIn(clientConfig.uuid) }
                    .forEach { it.comm().notify(clientConfig) }
        }

        /**
         * Yields ordered pairs, so both (a, b) and (b, a) appear and equal elements are never
         * paired; three competitors give six pairs. The sequence is walked again for each element,
         * so it must be re-iterable.
         */
        private fun <X> generatePairs(xs: Sequence<X>): Sequence<Pair<X, X>> {
            // Example: [a, b] gives (a, b) and (b, a).
            return xs
                    .flatMap { x -> xs.map { Pair(x, it) } }
                    .filter { it.first != it.second }
        }

        /**
         * Builds a tournament with the Rx async factory, the companion as change listener and a
         * pairing derived from the same config.
         */
        private fun createTournament(gameConfig: GameConfigApi): Tournament {

            val tournament = Tournament(
                    RxAsyncFactory,
                    gameConfig.matchName,
                    createTournamentParameters(gameConfig),
                    this,
                    TournamentPairing(gameConfig))

            // Only completion triggers a notification; emitted items and errors are ignored.
            tournament.observe().subscribe(
                    AsyncFactory.noBackpressureSubscriber<Tournament, Throwable>(
                            { },
                            { notifyTournamentChanged(tournament) },
                            { }))

            return tournament
        }

        /**
         * Example: {a, b} gives {[a, b], [b, a]}; the set drops nothing here, since the input
         * holds no duplicates.
         */
        internal fun pairGenerator(competitors: Set<Competitor>): Set<List<Competitor>> {
            return generatePairs(competitors.asSequence()).map { listOf(it.first, it.second) }.toSet()
        }

        /**
         * Puts every competitor into one single list; an empty set yields a set holding one empty
         * list.
         */
        internal fun allInOneGroup(competitors: Set<Competitor>): Set<List<Competitor>> {
            return listOf(competitors.toList()).toSet()
        }

        private fun startTournament(tournament: Tournament) {
            tournament.start()
        }

        /**
         * The arena is square: both axes take arenaSize.
         */
        private fun createTournamentParameters(gameConfig: GameConfigApi): TournamentParameters {
            // The upper end is exclusive: an arena size of 10 gives coordinates 0 to 9, and a size
            // of 0 gives an empty range.
            return TournamentParameters(
                    bounds = Bounds(
                            xRange = 0 until gameConfig.arenaSize,
                            yRange = 0 until gameConfig.arenaSize),
                    energyRefillPerRound = gameConfig.energyRefillPerRound,
                    terrainWaterChance = gameConfig.terrainWaterChance,
                    terrainRockChance = gameConfig.terrainRockChance,
                    effectBurnableChance = gameConfig.effectBurnableChance,
                    effectEnergyChance = gameConfig.effectEnergyChance,
                    effectEnergyMax = gameConfig.effectEnergyMax,
                    robotHealthInitial = gameConfig.robotHealthInitial,
                    robotEnergyInitial = gameConfig.robotEnergyInitial,
                    robotEnergyMax = gameConfig.robotEnergyMax,
                    robotShieldInitial = gameConfig.robotShieldInitial,
                    robotShieldMax = gameConfig.robotShieldMax,
                    seed = gameConfig.randomSeed
            )
        }
    }
}
