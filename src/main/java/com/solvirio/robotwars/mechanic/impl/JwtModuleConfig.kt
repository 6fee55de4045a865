/*
 * Configures JWT authentication. Tokens are checked by a verifier built from the issuer and
 * audience. Validation turns the payload into a principal only when its role claim is the player
 * or admin role.
 */
package com.solvirio.robotwars.mechanic.impl

import io.ktor.auth.Authentication
import io.ktor.auth.jwt.JWTPrincipal
import io.ktor.auth.jwt.jwt

/**
 * JWT configurations; accepts tokens whose role is player or admin.
 */
internal class JwtModuleConfig(
    private val issuer: String,
    private val audience: String,
    private val realm: String
) : (Authentication.Configuration) -> Unit {
    override fun invoke(install: Authentication.Configuration) {
        install.jwt {
            verifier(makeJwtVerifier(issuer, audience))
            // The qualified this is needed because the jwt block has its own realm, which would
            // shadow the field.
            this.realm = this@JwtModuleConfig.realm
            validate {
                val role = it.payload.claims["role"]
                when {
                    // A missing role claim yields null, which rejects the token.
                    role == null -> null
                    role.asString() == rolePlayer -> JWTPrincipal(it.payload)
                    role.asString() == roleAdmin -> JWTPrincipal(it.payload)
                    else -> null
                }
            }
        }
    }
}
