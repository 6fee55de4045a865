/*
 * Matches any spectator whose config uuid equals the uuid of the spectator held as the map entry's
 * value.
 */
package com.solvirio.robotwars.mechanic.impl

import java.util.function.Predicate

private class SpectatorUuidPredicate<T>(
    private val entry: MutableMap.MutableEntry<T, SpectatorConfig>) : Predicate<SpectatorConfig> {
    override fun test(it: SpectatorConfig): Boolean {
        return entry.value.config.uuid == it.config.uuid
    }
}
