/*
 * Installs Gson as the content negotiation converter; the empty block keeps Gson's default
 * settings.
 */
package com.solvirio.robotwars.mechanic.impl

import io.ktor.features.ContentNegotiation
import io.ktor.gson.gson

/**
 * Content negotiation with Gson
 */
internal object ContentNegotiationConfig : (ContentNegotiation.Configuration) -> Unit {
    override fun invoke(install: ContentNegotiation.Configuration) {
        install.gson { }
    }
}
