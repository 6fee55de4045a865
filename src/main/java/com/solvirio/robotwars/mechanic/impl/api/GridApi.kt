/*
 * Wraps a string-to-string map as the grid's transfer form.
 */
package com.solvirio.robotwars.mechanic.impl.api

data class GridApi(val map: Map<String, String>)
