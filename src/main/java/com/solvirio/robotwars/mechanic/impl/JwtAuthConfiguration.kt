/*
 * Installs JWT authentication on a Ktor Authentication configuration, checking signature, issuer
 * and audience through makeJwtVerifier and admitting only tokens whose role claim matches
 * rolePlayer or roleAdmin.
 */
package com.solvirio.robotwars.mechanic.impl

import io.ktor.auth.Authentication
import io.ktor.auth.jwt.JWTPrincipal
import io.ktor.auth.jwt.jwt

internal class JwtAuthConfiguration(
    private val issuer: String,
    private val audience: String,
    private val realm: String
): (Authentication.Configuration) -> Unit {
    override operator fun invoke(configuration: Authentication.Configuration) {
        configuration.jwt {
            verifier(makeJwtVerifier(issuer, audience))
            realm = this@JwtAuthConfiguration.realm
            validate {
                val claim = it.payload.claims["role"]
                // Returning null rejects the call, so a missing role claim or any other role value
                // fails authentication.
                if (claim != null && (claim.asString() == rolePlayer || claim.asString() == roleAdmin)) JWTPrincipal(it.payload) else null
            }
        }
    }
}
