/*
 * Runs a local admin spectator client as an embedded Netty server. main checks its arguments and
 * puts them into an in-memory config, and mainModule reads that config back to build a
 * RobotWarsClient. mainModule also registers three POST notification routes under basePath; each
 * one receives a JSON body through Gson, logs it and calls client.notifyGui. After the routes are
 * set up, the Swing GUI is built on the AWT event thread. A single file-level appState is shared
 * by the module, the client and the GUI.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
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

private val logger: Logger = LoggerFactory.getLogger("Robotwars Mechanics Impl Admin App")

private val appState = AppState()

@KtorExperimentalAPI
fun main(args: Array<String>) {
    // Exactly three arguments are required, even when the PORT variable later overrides the first
    // one.
    if (args.size != 3) {
        throw IllegalArgumentException("necessary params are: port(int) basePath clientUrl")
    }

    // A set PORT variable wins, and args[0] is then never parsed; a non-numeric value in either
    // throws NumberFormatException.
    val clientPort = System.getenv("PORT")?.toInt() ?: args[0].toInt()
    val basePath = args[1]
    val clientUrl = args[2]
    val clientType = "spectator"
    val clientName = "Admin"

    logger.debug("Starting engine...")
    val config = MapApplicationConfig()
    config.run {
        // The server URL is fixed here rather than taken from the arguments.
        put("robotwars.serverUrl", "http://localhost:8080")
        put("robotwars.basePath", basePath)
        put("client.type", clientType)
        put("client.url", clientUrl)
        put("client.name", clientName)
    }


    val env = applicationEngineEnvironment {
        module {
            mainModule()
        }

        this.config = config
        connector {
            // Binding to loopback means only local processes can reach the notification routes.
            host = "127.0.0.1"
            port = clientPort
        }
    }
    // Passing true blocks the main thread until the server stops.
    embeddedServer(Netty, env).start(true);
}

@KtorExperimentalAPI
fun Application.mainModule() {
    // The server URL is written into the shared state before the client and GUI get that state.
    appState.serverUrl = environment.config.property("robotwars.serverUrl").getString()
    val basePath = environment.config.property("robotwars.basePath").getString()

    val client = RobotWarsClient(
            ClientConfigApi(
                    "",
                    environment.config.property("client.name").getString(),
                    environment.config.property("client.url").getString()
            ),
            appState
    )



    install(DefaultHeaders)
    install(CallLogging)
    install(ContentNegotiation) {
        gson {
        }
    }

    logger.debug("registering spectator routes")
    routing {
        route(basePath) {
            post("/notifyTournament") {
                // The body is only logged, so every well-formed call triggers the same GUI
                // refresh.
                val tournament = call.receive<TournamentApi>()
                logger.debug("/notifyTournament called with trounament: $tournament")
                client.notifyGui()
                call.respond(HttpStatusCode.OK)
            }

            post("/notifyBout") {
                val bout = call.receive<BoutApi>()
                logger.debug("/notifyBout called with bout: $bout")
                client.notifyGui()
                call.respond(HttpStatusCode.OK)
            }

            post("/notifyClient") {
                val clientConfig = call.receive<ClientConfigApi>()
                logger.debug("/notifyClient called with clientConfig: $clientConfig")
                client.notifyGui()
                call.respond(HttpStatusCode.OK)
            }
        }
    }


    // invokeLater builds the GUI on the AWT event thread and lets mainModule return without
    // waiting.
    EventQueue.invokeLater { createAndShowGUI(client) }
}

private fun createAndShowGUI(client: RobotWarsClient) {
    val robotWarsGui = RobotWarsGui(client, appState)
    client.setGuiListener(robotWarsGui)
    client.startup()
    robotWarsGui.isVisible = true
}
