/*
 * Lists the client's screens; each constant is one shared instance that holds its own mutable
 * selection state.
 */
package com.solvirio.robotwars.mechanic.impl.client

enum class Gui {
    MAIN, TOURNAMENT, BOUT;

    var uuid: String? = null
    var selectedChild: String? = null
}
