package com.solvirio.robotwars.mechanic.impl

/**
 * Error handler that is not implemented yet; always throws.
 */
internal object ThrowNotImplemented : (Throwable) -> Unit {
    /**
     * Ignores the passed throwable; every call ends in NotImplementedError.
     */
    override fun invoke(it: Throwable) { throw NotImplementedError() }
}
