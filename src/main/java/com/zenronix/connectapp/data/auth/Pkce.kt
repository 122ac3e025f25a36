package com.zenronix.connectapp.data.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** PKCE primitives (RFC 7636). */

/** A URL-safe PKCE verifier: random 32 bytes, base64url, no padding. 43 chars. */
fun newCodeVerifier(): String {
    // 32 bytes encode to 43 base64url characters (ceil(32*4/3)), within RFC 7636's 43–128 range.
    val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    return bytes.base64UrlNoPadding()
}

/** SHA-256 challenge for [verifier] (RFC 7636 S256): base64url(sha256(verifier)), no padding. */
fun codeChallenge(verifier: String): String {
    // SHA-256 yields 32 bytes, so the challenge is also 43 characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
    return digest.base64UrlNoPadding()
}

/** RFC 4648 base64 (URL-safe), padding stripped — the exact form PKCE requires. */
private fun ByteArray.base64UrlNoPadding(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(this)
