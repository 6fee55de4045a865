/*
 * Callbacks to show the main menu, supply login credentials or refresh the interface.
 */
package com.solvirio.robotwars.mechanic.impl.admin

interface GuiListener {
    fun showMainMenu()
    fun getLoginCredentials(): Credentials
    fun refresh()
}
