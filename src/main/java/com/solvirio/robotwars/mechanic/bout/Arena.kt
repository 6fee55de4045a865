package com.solvirio.robotwars.mechanic.bout

import com.solvirio.robotwars.mechanic.tournament.TournamentParameters
import kotlin.random.Random

/**
 * The board of one bout: terrain and effects for every cell, and one robot a player, dead ones
 * included, in player order.
 */
class Arena(
    val bounds: Bounds,
    val terrain: Grid<Terrain>,
    val effects: Grid<Effect>,
    val robots: List<Robot>
) {
    var activePlayer: Int = 0

    val livingRobots: List<Robot> get() = robots.filter { it.isAlive }

    private fun robotAt(position: Position): Robot? = robots.firstOrNull { it.position == position }

    /**
     * Walks, loads the shield, shoots and rams, in this order, with the robot of move.player.
     */
    fun apply(move: Move) {
        val robot = robots[move.player]
        for (direction in move.directions) if (!step(robot, direction)) break
        loadShield(robot, move.shield)
        move.shootDirection?.let { shoot(robot, it, move.shootEnergy) }
        move.ramDirection?.let { ram(robot, it) }
    }

    /**
     * Returns false when the edge, another robot or too little energy stops the robot.
     */
    private fun step(robot: Robot, direction: Direction): Boolean {
        val next = robot.position + direction
        if (next !in bounds || robotAt(next) != null) return false
        val cost = terrain[next].movementCost
        if (robot.energy < cost) return false
        robot.energy -= cost
        robot.position = next
        val effect = effects[next]
        if (effect is Effect.Energy) {
            robot.energy = minOf(robot.maxEnergy, robot.energy + effect.amount)
            effects[next] = Effect.None
        }
        return true
    }

    private fun loadShield(robot: Robot, amount: Int) {
        val load = minOf(amount, robot.energy, robot.maxShield - robot.shield).coerceAtLeast(0)
        robot.energy -= load
        robot.shield += load
    }

    /**
     * The shot flies until it leaves the arena, reaches a cell whose terrain cannot be attacked, or
     * hits the first robot in line; each Burnable cell it crosses catches fire.
     */
    private fun shoot(robot: Robot, direction: Direction, energy: Int) {
        val damage = minOf(energy, robot.energy).coerceAtLeast(0)
        if (damage == 0) return
        robot.energy -= damage
        var position = robot.position + direction
        while (position in bounds && terrain[position].attackPossible) {
            if (effects[position] == Effect.Burnable) effects[position] = Effect.Fire(damage)
            val target = robotAt(position)?.takeIf { it.isAlive }
            if (target != null) {
                target.hit(damage)
                return
            }
            position += direction
        }
    }

    /**
     * The ram spends the robot's whole shield as damage on the robot next to it.
     */
    private fun ram(robot: Robot, direction: Direction) {
        val position = robot.position + direction
        val target = robotAt(position) ?: return
        if (!terrain[position].attackPossible || !target.isAlive) return
        target.hit(robot.shield)
        robot.shield = 0
    }

    /**
     * After a full round: fire hurts the robot on it and burns down, and every living robot gets
     * energyRefill energy, up to its max.
     */
    fun endRound(energyRefill: Int) {
        bounds.positions.forEach { position ->
            val fire = effects[position] as? Effect.Fire ?: return@forEach
            robotAt(position)?.takeIf { it.isAlive }?.let { it.health -= fire.amount }
            effects[position] = if (fire.amount > 1) Effect.Fire(fire.amount - 1) else Effect.None
        }
        livingRobots.forEach { it.energy = minOf(it.maxEnergy, it.energy + energyRefill) }
    }

    companion object {
        /**
         * Same randomSeed, same arena. Each robot stands on its own free cell, made GREEN with no
         * effect.
         */
        fun create(parameters: TournamentParameters, players: Int): Arena {
            val random = parameters.randomSeed?.let { Random(it) } ?: Random.Default
            val positions = parameters.bounds.positions
            val terrain = Grid(positions.associateWithTo(LinkedHashMap()) {
                when {
                    random.nextDouble() < parameters.terrainWaterChance -> Terrain.WATER
                    random.nextDouble() < parameters.terrainRockChance -> Terrain.ROCK
                    else -> Terrain.GREEN
                }
            })
            val effects = Grid(positions.associateWithTo(LinkedHashMap<Position, Effect>()) {
                when {
                    random.nextDouble() < parameters.effectBurnableChance -> Effect.Burnable
                    random.nextDouble() < parameters.effectEnergyChance ->
                        Effect.Energy(random.nextInt(1, parameters.effectEnergyMax + 1))
                    else -> Effect.None
                }
            })
            val free = positions.toMutableList()
            val robots = (0 until players).map { player ->
                val position = free.removeAt(random.nextInt(free.size))
                terrain[position] = Terrain.GREEN
                effects[position] = Effect.None
                Robot(
                    player, position,
                    parameters.robotEnergyInitial, parameters.robotEnergyMax,
                    parameters.robotHealthInitial,
                    parameters.robotShieldInitial, parameters.robotShieldMax
                )
            }
            return Arena(parameters.bounds, terrain, effects, robots)
        }
    }
}
