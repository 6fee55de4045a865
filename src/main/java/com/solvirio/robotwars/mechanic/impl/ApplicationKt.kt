/*
 * Signs and checks HMAC-SHA256 JWTs with one shared key: makeJwtTokenCreator issues a token with
 * subject, issuer, audience, a role claim and a 30-minute expiry, and makeJwtVerifier accepts
 * tokens only with matching issuer and audience.
 */
package com.solvirio.robotwars.mechanic.impl

import com.auth0.jwt.JWT
import com.auth0.jwt.JWTVerifier
import com.auth0.jwt.algorithms.Algorithm
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

private val algorithm = Algorithm.HMAC256("<jwt-secret>")

internal val store: MutableMap<String, UserStore> = mutableMapOf()

/**
 * These must be assigned before any token is validated, because JwtAuthConfiguration compares the
 * role claim against them and reading an unset lateinit throws.
 */
lateinit var rolePlayer: String
lateinit var roleAdmin: String

fun makeJwtVerifier(issuer: String, audience: String): JWTVerifier = JWT
    .require(algorithm)
    .withAudience(audience)
    .withIssuer(issuer)
    .build()

fun makeJwtTokenCreator(issuer: String, audience: String, username: String, role: String): String = JWT.create()
        .withIssuer(issuer)
        .withExpiresAt(Date.from(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(30L).toInstant(ZoneOffset.UTC)))
        .withSubject(username)
        .withAudience(audience)
        .withClaim("role", role)
        .sign(algorithm)
