/*
 * Pairs an arena snapshot with a Throwable stored in the field named message.
 */
package com.solvirio.robotwars.mechanic.impl.api

data class BoutErrorApi(val arena: ArenaApi, val message: Throwable)
