/*
 * Starts an embedded Netty server for a robot-wars client. `main` turns seven command-line
 * arguments into a map config, and `mainModule` reads that config back to build a shared
 * `AppState` and a `RobotWarsClient`, install Ktor features and register POST routes under
 * `basePath`. Each route parses a JSON body with Gson, passes it to the client and answers 200 OK
 * once the client call returns. After routing is set up, the Swing GUI is built on the AWT event
 * thread and wired to the client before the window is shown.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi

import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.config.MapApplicationConfig
import io.ktor.features.CallLogging
import io.ktor.features.ContentNegotiation
import io.ktor.features.DefaultHeaders
import io.ktor.gson.gson
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.routing.post
import io.ktor.routing.route
import io.ktor.routing.routing
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.util.KtorExperimentalAPI

import java.awt.EventQueue

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val logger: Logger = LoggerFactory.getLogger("Robotwars Mechanics Impl Client App")

@KtorExperimentalAPI
fun main(args: Array<String>) {
    // Exactly seven arguments are needed, and any other count throws before the server starts; a
    // non-integer PORT value or port argument fails in `toInt` with `NumberFormatException`.
    if (args.size != 7) {
        throw IllegalArgumentException("necessary params are: username password port(int) basePath clientName clientUrl serverUrl")
    }

    val username = args[0]
    val password = args[1]
    // the PORT environment variable takes precedence over the port argument
    val clientPort = System.getenv("PORT")?.toInt() ?: args[2].toInt()
    val basePath = args[3]
    val clientName = args[4]
    val clientUrl = args[5]
    val serverUrl = args[6]

    logger.debug("Starting engine...")

    // The keys stored here are the ones `mainModule` reads with `property(...).getString()`, so
    // renaming a key on only one side makes the lookup fail at startup.
    val config = MapApplicationConfig()

    config.put("credentials.username", username)
    config.put("credentials.password", password)
    config.put("robotwars.basePath", basePath)
    config.put("client.name", clientName)
    config.put("client.url", clientUrl)
    config.put("robotwars.serverUrl", serverUrl)


    val env = applicationEngineEnvironment {
        module {
            mainModule()
        }
        this.config = config
        connector {
            // Binding to the loopback address means only connections from the same machine reach
            // the routes.
            host = "127.0.0.1"
            port = clientPort
        }
    }

    // `wait = true` blocks the main thread until the server stops.
    embeddedServer(Netty, env).start(wait = true)
}

@KtorExperimentalAPI
fun Application.mainModule() {
    // The same `AppState` instance is given to both the client and the GUI.
    val appState = AppState(
        environment.config.property("robotwars.serverUrl").getString(),
        userName = environment.config.property("credentials.username").getString(),
        clientName = environment.config.property("client.name").getString()
    )

    val basePath = environment.config.property("robotwars.basePath").getString()

    val client = RobotWarsClient(
        credentials = Credentials(
            username = environment.config.property("credentials.username").getString(),
            password = environment.config.property("credentials.password").getString()
        ),
        clientConfig = ClientConfigApi("", environment.config.property("client.name").getString(), environment.config.property("client.url").getString()),
        appState = appState
    )

    install(DefaultHeaders)

    install(CallLogging)

    install(ContentNegotiation) {
        gson { }
    }

    routing {
        // Every route is prefixed with `basePath`; for example, a basePath of "/robot" serves
        // "/robot/moveRequest".
        route(basePath) {
            post("/notifyClient") {
                val clientConfigApi = call.receive<ClientConfigApi>()
                logger.debug("/notifyClient called with client config: $clientConfigApi")
                client.notify(clientConfigApi)
                call.respond(HttpStatusCode.OK)
            }
            post("/notifyBout") {
                val bout = call.receive<BoutApi>()
                logger.debug("/notifyBout called with bout: $bout")
                client.notify(bout)
                call.respond(HttpStatusCode.OK)
            }
            post("/notifyTournament") {
                val tournament = call.receive<TournamentApi>()
                logger.debug("/notifyTournament called with trounament: $tournament")
                client.notify(tournament)
                call.respond(HttpStatusCode.OK)
            }
            // The reply carries no move in its body; it is sent only after `generateNextMove`
            // returns.
            post("/moveRequest") {
                val request = call.receive<MoveRequestApi>()
                logger.debug("/move called with requestId ${request.requestUuid} and  arena: ${request.arena}")
                client.generateNextMove(request)
                call.respond(HttpStatusCode.OK)
            }
        }
    }
    appState.userName = environment.config.property("credentials.username").getString()
    // `invokeLater` queues GUI creation on the Swing event thread and returns at once, so the
    // routes can already take calls before the GUI exists.
    EventQueue.invokeLater { createAndShowGUI(client, appState) }
}

private fun createAndShowGUI(client: RobotWarsClient, appState: AppState) {
    val robotWarsGui: RobotWarsGui = RobotWarsGui(client, appState)
    // The listener is set before `startup` runs, so the client already has the GUI attached at
    // that point.
    client.setGuiListener(robotWarsGui)
    client.startup()
    robotWarsGui.isVisible = true
}
