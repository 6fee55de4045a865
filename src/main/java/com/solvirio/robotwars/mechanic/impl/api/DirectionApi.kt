/*
 * Mirrors the bout Direction with four same-named constants and converts each way, so a round trip
 * returns the starting value.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.bout.Direction

enum class DirectionApi {
   N,
   E,
   S,
   W;
   companion object Converter {
      fun fromDirection(direction: Direction) : DirectionApi {
         // This when has no else branch, so adding a Direction value stops this from compiling
         // until it is mapped here.
         return when (direction) {
            Direction.N -> DirectionApi.N
            Direction.E -> DirectionApi.E
            Direction.S -> DirectionApi.S
            Direction.W -> DirectionApi.W
         }
      }
      fun toDirection(direction: DirectionApi) : Direction {
         // The same holds here for any new DirectionApi constant.
         return when (direction) {
            DirectionApi.N -> Direction.N
            DirectionApi.E -> Direction.E
            DirectionApi.S -> Direction.S
            DirectionApi.W -> Direction.W
         }
      }
   }
}
