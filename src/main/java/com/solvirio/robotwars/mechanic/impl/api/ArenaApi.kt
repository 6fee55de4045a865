/*
 * Turns a bout Arena into a plain snapshot: the active player, the bounds, the robots, and the
 * terrain and effect grids. Each grid becomes a map from the position's string form to a readable
 * description. fromArena hands bounds, positions and robots to their own converters and formats
 * terrain and effects with the private asString extensions below.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Arena
import com.solvirio.robotwars.mechanic.bout.Effect
import com.solvirio.robotwars.mechanic.bout.Position
import com.solvirio.robotwars.mechanic.bout.Robot
import com.solvirio.robotwars.mechanic.bout.Terrain

data class ArenaApi(val activePlayer: Int,
                    val bounds: BoundsApi,
                    val terrain: GridApi,
                    val effects: GridApi,
                    val robots: List<RobotApi>)
{
    companion object Converter {
        fun fromArena(arena: Arena): ArenaApi {
            val activePlayer = arena.activePlayer
            val bounds = BoundsApi.fromBounds(arena.bounds)
            // If two positions give the same string, toMap keeps only the last entry.
            val terrain = GridApi(arena.terrain.grid.map { (position, terrain) ->
                PositionApi.fromPosition(position).asString() to terrain.asString()
            }.toMap())
            val effects = GridApi(arena.effects.grid.map { (position, effect) ->
                PositionApi.fromPosition(position).asString() to effect.asString()
            }.toMap())
            val robots = arena.robots.map { RobotApi.fromRobot(it) }
            return ArenaApi(activePlayer, bounds, terrain, effects, robots)
        }
    }
}

private fun Terrain.asString(): String {
    // For a terrain named X with cost 2 that cannot be attacked, this gives "X [Movement Cost: 2,
    // Attackable: false]".
    return "$name [Movement Cost: $movementCost, Attackable: $attackPossible]"
}

private fun Effect.asString(): String {
    // With no else branch, the when must cover every Effect subtype. None becomes an empty string,
    // and Fire and Energy append their amount, such as Fire(3).
    return when(this) {
        is Effect.None -> ""
        is Effect.Fire -> "${this::class.java.simpleName}($amount)"
        is Effect.Burnable -> "${this::class.java.simpleName}"
        is Effect.Energy -> "${this::class.java.simpleName}($amount)"
    }
}
