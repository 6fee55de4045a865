package com.solvirio.robotwars.mechanic.impl

/**
 * Wraps a secret value so that it never shows in toString, e.g. of Credentials.
 */
internal class ProtectedProperty<T>(val value: T) {
    override fun toString(): String = "ProtectedProperty(***)"
}
