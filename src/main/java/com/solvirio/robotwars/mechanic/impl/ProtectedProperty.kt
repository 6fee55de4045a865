package com.solvirio.robotwars.mechanic.impl

/**
 * Wraps a secret value.
 */
internal class ProtectedProperty<T>(val value: T)
