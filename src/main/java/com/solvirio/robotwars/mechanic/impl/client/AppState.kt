/*
 * Holds the client's mutable connection and identity settings, plus a map of pending move requests
 * keyed by string.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.solvirio.robotwars.mechanic.impl.api.MoveRequestApi

class AppState constructor(
        var serverUrl: String = "http://localhost:8080",
        var token: String = "",
        var competitorUuid: String = "",
        var spectatorUuid: String = "",
        var userName: String = "",
        var clientName: String = ""
) {
    val pendingMoveRequests: MutableMap<String, MoveRequestApi> = mutableMapOf()
    /**
     * Joins user name, client name and competitor UUID, for example "a/b (c)".
     */
    fun getTitle(): String {
        return "$userName/$clientName ($competitorUuid)"
    }
}
