/*
 * Copies a domain robot's stats and converted position into an API robot with a compact text form.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Robot

public data class RobotApi(val player: Int, val position: PositionApi, val energy: Int, val maxEnergy: Int,
                               val health: Int, val shield: Int, val maxShield: Int) {
    override fun toString(): String {
        // For example, player 1 with health 80, energy 5 of 10 and shield 2 of 4 prints as Robot
        // (1) [H:80, E:5(10), S:2(4)].
        return "Robot ($player) [H:$health, E:$energy($maxEnergy), S:$shield($maxShield)]"
    }

    companion object Converter {
        fun fromRobot(robot: Robot) : RobotApi =  RobotApi(robot.player, PositionApi.Converter.fromPosition(robot.position), robot.energy, robot.maxEnergy,
                robot.health, robot.shield, robot.maxShield)
    }
}
