package com.solvirio.robotwars.mechanic.impl

import com.google.gson.Gson
import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import com.solvirio.robotwars.mechanic.tournament.Tournament
import io.ktor.application.ApplicationCall
import io.ktor.application.call
import io.ktor.auth.authentication
import io.ktor.auth.jwt.JWTPrincipal
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.routing.Route
import io.ktor.routing.post
import io.ktor.util.KtorExperimentalAPI
import io.ktor.util.pipeline.PipelineContext

@KtorExperimentalAPI
class RobotWars(
    private val tournaments: MutableMap<String, Tournament>
) {

    fun Route.bout() {
        post("/bout/{boutUuid}/moveResponse") {
            val boutUuid = call.parameters["boutUuid"]
            val moveResponseApi = call.receive<MoveResponseApi>()

            val bout = tournaments.values
                .flatMap { it.getAllBouts() }
                .firstOrNull { it.uuid.toString() == boutUuid }

            if (bout == null) {
                respond(HttpStatusCode.NotFound, "no bout found with boutUuid=$boutUuid")
                return@post
            }

            val moveResponse = MoveResponseApi.Converter.toMove(moveResponseApi)
            bout.receiveMoveResponse(moveResponse)
            respond(HttpStatusCode.OK, "received move for bout ($boutUuid)")
        }
    }

    private fun PipelineContext<Unit, ApplicationCall>.username(): String = this.context.authentication
        .principal<JWTPrincipal>()
        ?.payload
        ?.subject!!

    private fun PipelineContext<Unit, ApplicationCall>.role(): String = this.context.authentication
        .principal<JWTPrincipal>()
        ?.payload
        ?.claims
        ?.get("role")
        ?.asString()!!

    private fun PipelineContext<Unit, ApplicationCall>.isAdmin(): Boolean = role() == roleAdmin

    private fun PipelineContext<Unit, ApplicationCall>.canAccess(username: String?): Boolean = isAdmin() || username != null && username == username()

    suspend fun PipelineContext<Unit, ApplicationCall>.respond(
        statusCode: HttpStatusCode,
        msg: String
    ) {
        call.application.environment.log.debug(msg)
        call.response.status(statusCode)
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
        val s = Gson().toJson(objToRespond)
        respondWithObject(statusCode, successMsg, s)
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
        call.response.pipeline.execute(call, responseBody)
    }
}
