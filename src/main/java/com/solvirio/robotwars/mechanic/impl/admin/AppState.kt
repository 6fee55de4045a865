/*
 * Holds mutable session values for the admin client: server URL, credentials, token and client
 * UUID.
 */
package com.solvirio.robotwars.mechanic.impl.admin

class AppState() {
    var serverUrl = ""
    var credentials = Credentials("dummy", "dummy")
    var token = ""
    var clientUuid = ""
}
