/*
 * Matches a competitor configuration whose inner config uuid equals the uuid given at
 * construction.
 */
package com.solvirio.robotwars.mechanic.impl

import java.util.function.Predicate

internal class CompetitorUuidPredicate<T>(private val uuid: String) : Predicate<CompetitorConfig> {
    override fun test(it: CompetitorConfig): Boolean = it.config.uuid == uuid
}
