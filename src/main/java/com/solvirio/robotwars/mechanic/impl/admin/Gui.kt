/*
 * Names the four screens the admin interface can switch between, visible within this module.
 */
package com.solvirio.robotwars.mechanic.impl.admin

internal enum class Gui { MAIN, TOURNAMENT, COMPETITOR, SPECTATOR }
