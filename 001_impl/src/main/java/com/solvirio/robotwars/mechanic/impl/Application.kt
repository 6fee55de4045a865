package com.solvirio.robotwars.mechanic.impl

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

/**
 * One key both signs and verifies tokens, so changing it invalidates every token already issued.
 */
private val algorithm = Algorithm.HMAC256("<jwt-signing-secret>")

private val store: Map<String, UserStore> = mutableMapOf()
private lateinit var rolePlayer: String
private lateinit var roleAdmin: String

/**
 * Tokens pass only if signed with this key and carrying exactly this issuer and audience.
 */
private fun makeJwtVerifier(issuer: String, audience: String): JWTVerifier {
    return JWT
        .require(algorithm)
        .withAudience(audience)
        .withIssuer(issuer)
        .build()
}

/**
 * Expires 30 minutes after creation, measured in UTC.
 */
private fun makeJwtTokenCreator(issuer: String, audience: String, username: String, role: String): String {
    return JWT.create()
        .withIssuer(issuer)
        .withExpiresAt(Date.from(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(30).toInstant(ZoneOffset.UTC)))
        .withSubject(username)
        .withAudience(audience)
        .withClaim("role", role)
        .sign(algorithm);
}
