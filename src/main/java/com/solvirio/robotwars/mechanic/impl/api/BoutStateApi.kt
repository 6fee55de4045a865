/*
 * Lifecycle states that BoutApi fills by matching the bout state's enum name.
 */
package com.solvirio.robotwars.mechanic.impl.api

enum class BoutStateApi {
    REGISTERED,
    STARTED,
    FINISHED
}
