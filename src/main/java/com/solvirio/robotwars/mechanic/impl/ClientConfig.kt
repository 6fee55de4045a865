/*
 * Holds a client's uuid, name and url as immutable values.
 */
package com.solvirio.robotwars.mechanic.impl

data class ClientConfig(val uuid: String, val name: String, val url: String)
