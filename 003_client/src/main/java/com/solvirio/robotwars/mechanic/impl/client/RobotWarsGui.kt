package com.solvirio.robotwars.mechanic.impl.client

/**
 * Private to this file, so other client files cannot reference this constant.
 */
private const val NO_UUID = "NO_UUID"
