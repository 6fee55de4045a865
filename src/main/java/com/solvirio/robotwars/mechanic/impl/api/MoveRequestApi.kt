/*
 * Converts a domain move request into its API form: the arena and each player's competitor are
 * converted, while the request and bout identifiers pass through unchanged.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.MoveRequest

public data class MoveRequestApi(val requestUuid: String, val boutUuid: String,
                                 val arena: ArenaApi,
                                 val playersToCompetitors: Map<Int, CompetitorApi>) {
    companion object {
        fun fromMoveRequest(request: MoveRequest) : MoveRequestApi {
            val arena = ArenaApi.Converter.fromArena(request.arena)
            // Only the values are converted; the player keys are kept as they are.
            val playersToCompetitors = request.playerCompetitorMap.map { Pair(it.key, CompetitorApi.Converter.fromCompetitor(it.value)) }.toMap()

            return MoveRequestApi(request.requestUuid, request.boutUuid, arena, playersToCompetitors)
        }
    }
}
