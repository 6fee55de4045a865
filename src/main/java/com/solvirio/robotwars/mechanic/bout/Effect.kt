package com.solvirio.robotwars.mechanic.bout

sealed class Effect {
    object None : Effect()
    /** Hurts a robot standing on it by amount each round, and burns down by one. */
    data class Fire(val amount: Int) : Effect()
    /** Catches fire when a shot crosses it. */
    object Burnable : Effect()
    /** Picked up by the first robot that enters the cell. */
    data class Energy(val amount: Int) : Effect()
}
