/*
 * Exercises the Arena rules one at a time on small boards built by hand. Each test places robots
 * with the robot helper and edits the terrain and effects grids directly. It then drives the arena
 * through apply, using Moves built by the move helper, or through endRound. Afterwards it checks
 * positions, energy, shield, health and effects. Moves default to doing nothing, so each call
 * turns on only the actions a case needs. The last test instead builds arenas with Arena.create
 * and compares layouts made from seeds.
 */
package com.solvirio.robotwars.mechanic.bout

import com.solvirio.robotwars.mechanic.bout.Direction.E
import com.solvirio.robotwars.mechanic.bout.Direction.N
import com.solvirio.robotwars.mechanic.bout.Direction.S
import com.solvirio.robotwars.mechanic.bout.Direction.W
import com.solvirio.robotwars.mechanic.tournament.TournamentParameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ArenaTest {

    /**
     * The assertions below treat the fourth argument, 10, as the energy maximum and the last
     * argument, 5, as the shield maximum.
     */
    private fun robot(player: Int, row: Int, col: Int, energy: Int = 10, health: Int = 10, shield: Int = 0) =
        Robot(player, Position(row, col), energy, 10, health, shield, 5)

    /** A 5x5 arena of GREEN cells without effects. */
    private fun arena(vararg robots: Robot): Arena {
        val bounds = Bounds(0 until 5, 0 until 5)
        return Arena(
            bounds,
            Grid(bounds.positions.associateWithTo(LinkedHashMap()) { Terrain.GREEN }),
            Grid(bounds.positions.associateWithTo(LinkedHashMap<Position, Effect>()) { Effect.None }),
            robots.toList()
        )
    }

    private fun move(
        player: Int = 0, directions: List<Direction> = emptyList(), shield: Int = 0,
        shootDirection: Direction? = null, shootEnergy: Int = 0, ramDirection: Direction? = null
    ) = Move("r", player, directions, shield, shootDirection, shootEnergy, ramDirection)

    @Test
    fun `walking pays each entered cell's cost and stops at the edge, a robot or too little energy`() {
        val walker = robot(0, 2, 0, energy = 10)
        val arena = arena(walker, robot(1, 2, 3))
        // Water on (2,1) is the only non-green cell on the walk east; the energy check shows that
        // water costs 2 and green costs 1.
        arena.terrain[Position(2, 1)] = Terrain.WATER

        // From (2,0) the walker enters (2,1), water, then (2,2), green. The robot on (2,3) blocks
        // the next step, so the two remaining steps are dropped: 10 - 2 - 1 = 7.
        arena.apply(move(directions = listOf(E, E, E, E)))
        assertEquals(Position(2, 2), walker.position, "stops before the robot on (2,3)")
        assertEquals(10 - 2 - 1, walker.energy)

        // (1,2) and (0,2) cost 1 each. The next N would leave the 5x5 board, so the walk ends with
        // 7 - 2 = 5.
        arena.apply(move(directions = listOf(N, N, N, N)))
        assertEquals(Position(0, 2), walker.position, "stops at the edge")
        assertEquals(5, walker.energy)

        arena.terrain[Position(0, 1)] = Terrain.ROCK
        walker.energy = 2
        // The first step, W onto ROCK, costs 3 but only 2 energy remain, so nothing is paid. The
        // following S, affordable on its own, is never tried.
        arena.apply(move(directions = listOf(W, S)))
        assertEquals(Position(0, 2), walker.position, "ROCK costs 3, so the walk ends at once")
        assertEquals(2, walker.energy)
    }

    @Test
    fun `entering an energy cell adds its amount up to the maximum and clears it`() {
        val walker = robot(0, 0, 0, energy = 8)
        val arena = arena(walker)
        // The robot starts at 8 with a maximum of 10. Picking up 5 would go past the maximum, so
        // energy ends at 10 and the cell goes back to Effect.None.
        arena.effects[Position(0, 1)] = Effect.Energy(5)

        arena.apply(move(directions = listOf(E)))

        assertEquals(10, walker.energy)
        assertEquals(Effect.None, arena.effects[Position(0, 1)])
    }

    @Test
    fun `the shield loads as far as energy and maximum allow and absorbs a shot first`() {
        val shooter = robot(0, 0, 0, energy = 10)
        val target = robot(1, 0, 4, energy = 3, shield = 1)
        val arena = arena(shooter, target)

        // Player 1 asks for 9 but has only 3 energy, so the shield goes 1 + 3 = 4 and energy drops
        // to 0.
        arena.apply(move(player = 1, shield = 9))
        assertEquals(4, target.shield, "only 3 energy to load")
        assertEquals(0, target.energy)

        // Player 0 has 10 energy, but the shield maximum of 5 stops loading at 5, which costs 5
        // energy.
        arena.apply(move(player = 0, shield = 9))
        assertEquals(5, shooter.shield, "up to maxShield 5")
        assertEquals(5, shooter.energy)

        // Asking for 7 with 5 energy fires 5. The target's 4 shield points absorb 4 and the
        // remaining 1 comes off health, 10 to 9.
        arena.apply(move(player = 0, shootDirection = E, shootEnergy = 7))
        assertEquals(0, shooter.energy, "shoots only the 5 energy left")
        assertEquals(0, target.shield)
        assertEquals(9, target.health)
    }

    @Test
    fun `a shot hits the first robot in line, sets burnable cells on fire and stops at rock`() {
        val shooter = robot(0, 2, 0)
        val first = robot(1, 2, 3)
        val second = robot(2, 2, 4)
        val behindRock = robot(3, 0, 2)
        val arena = arena(shooter, first, second, behindRock)
        arena.effects[Position(2, 1)] = Effect.Burnable
        arena.terrain[Position(1, 2)] = Terrain.ROCK

        // The shooter steps E onto the burnable (2,1) and fires east. (2,2) is empty, first on
        // (2,3) takes all 4 and the shot ends there, sparing second on (2,4). The cell the shooter
        // stands on is not set on fire.
        arena.apply(move(directions = listOf(E), shootDirection = E, shootEnergy = 4))
        assertEquals(6, first.health)
        assertEquals(10, second.health)
        assertEquals(Effect.Burnable, arena.effects[Position(2, 1)], "behind the shooter")

        arena.effects[Position(2, 2)] = Effect.Burnable
        // Back on (2,0), the shooter fires 2 east through the burnable (2,1) and (2,2). (2,2)
        // becomes Fire(2) and the shot still reaches first: 6 - 2 = 4.
        arena.apply(move(directions = listOf(W), shootDirection = E, shootEnergy = 2))
        assertEquals(Effect.Fire(2), arena.effects[Position(2, 2)])
        assertEquals(4, first.health)

        // Placed directly on (2,2), so the shot north meets the ROCK on (1,2) before it can reach
        // behindRock on (0,2).
        shooter.position = Position(2, 2)
        arena.apply(move(shootDirection = N, shootEnergy = 3))
        assertEquals(10, behindRock.health, "the ROCK on (1,2) stops the shot")
    }

    @Test
    fun `the battering ram spends the own shield as damage on the adjacent robot`() {
        val rammer = robot(0, 1, 1, shield = 4)
        val target = robot(1, 2, 1, shield = 1)
        val arena = arena(rammer, target)

        // East of (1,1) lies the empty (1,2), so no ram happens and the shield is kept.
        arena.apply(move(ramDirection = E))
        assertEquals(4, rammer.shield, "no robot to the east")

        // South lies the target on (2,1). The whole shield of 4 becomes damage: the target's
        // shield absorbs 1 and health goes 10 to 7. The rammer's shield drops to 0.
        arena.apply(move(ramDirection = S))
        assertEquals(0, rammer.shield)
        assertEquals(0, target.shield)
        assertEquals(7, target.health)
    }

    @Test
    fun `after a round fire hurts and burns down and living robots get their refill`() {
        val burning = robot(0, 0, 0, energy = 9)
        val dead = robot(1, 4, 4, energy = 0, health = 0)
        val arena = arena(burning, dead)
        arena.effects[Position(0, 0)] = Effect.Fire(2)
        arena.effects[Position(3, 3)] = Effect.Fire(1)

        // The argument 3 acts as the refill: 9 + 3 is capped at 10. The robot on Fire(2) loses 2
        // health, and each fire drops by one, with Fire(1) burning out to None.
        arena.endRound(3)

        assertEquals(8, burning.health)
        assertEquals(10, burning.energy, "refilled up to the maximum")
        assertEquals(0, dead.energy, "the dead get nothing")
        assertEquals(Effect.Fire(1), arena.effects[Position(0, 0)])
        assertEquals(Effect.None, arena.effects[Position(3, 3)])
    }

    @Test
    fun `the same seed makes the same arena, with every robot alone on a green cell without effect`() {
        // Everything but the seed is fixed, so any difference between the layouts comes from the
        // seed alone.
        fun parameters(seed: Long) = TournamentParameters(
            Bounds(0 until 6, 0 until 6), 1, 0.3, 0.3, 0.3, 0.3, 4, 10, 10, 10, 0, 5, seed
        )
        fun layout(arena: Arena) = Triple(arena.terrain.grid, arena.effects.grid.mapValues { it.value.toString() }, arena.robots.map { it.position })

        // Created with 3, the arena has three robots, and the checks below require them to stand
        // on distinct cells.
        val arena = Arena.create(parameters(7), 3)
        assertEquals(layout(arena), layout(Arena.create(parameters(7), 3)))
        // Relies on seeds 7 and 8 producing different layouts.
        assertNotEquals(layout(arena), layout(Arena.create(parameters(8), 3)))
        assertEquals(3, arena.robots.map { it.position }.toSet().size)
        arena.robots.forEach {
            assertEquals(Terrain.GREEN, arena.terrain[it.position])
            assertEquals(Effect.None, arena.effects[it.position])
        }
    }
}
